/*
 * Replays each scenario's control switches into a sequence of bitmask states, and records every
 * branch-current or power assertion together with the sequence reached so far. The requirements
 * function does this replay. The returns function keeps the readings whose mask and target were
 * already asserted earlier. The complete function checks that each reading from such scenarios has
 * its event key among the logged events.
 */
package ru.fenvovan.assessment

import ru.fenvovan.content.LessonDefinition
import ru.fenvovan.content.StepKind
import ru.fenvovan.content.TestScenario

/**
 * Reconstructs operating readings from the ordered scenario steps used for grading.
 *
 * Scenarios that advance virtual time are skipped, so they never supply return evidence.
 */
internal object OperatingReadingEvidence {
    fun requirements(
        scenarios: List<TestScenario>,
        ids: List<String>,
    ): Set<OperatingReading> {
        val out = mutableSetOf<OperatingReading>()
        scenarios.forEach { scenario ->
            if (scenario.steps.any { it.kind == StepKind.ADVANCE_VIRTUAL_TIME }) return@forEach
            val controls = scenario.initialControls.toMutableMap()
            // The sequence starts from the initial controls. A new mask is appended only when a
            // switch changes the state, so setting a control to its current value adds no
            // position.
            val masks = mutableListOf(controlMask(ids, controls))
            val firstSeen = mutableMapOf<Pair<Int, String>, Int>()
            val raw = mutableListOf<OperatingReading>()
            scenario.steps.forEachIndexed { sourceIndex, step ->
                step.manualControlValue()?.let { value ->
                    controls[step.target] = value
                    val mask = controlMask(ids, controls)
                    if (mask != masks.last()) masks += mask
                }
                if (step.kind == StepKind.ASSERT_BRANCH_CURRENT ||
                    step.kind == StepKind.ASSERT_POWER
                ) {
                    val key = masks.last() to step.target
                    // This stores the sequence length when the pair first appears. For example,
                    // with masks [0, 1, 0], mask 0 is stored at size 1 and seen again at size 3,
                    // so it counts as revisited; repeating it at the same position does not.
                    val first = firstSeen.getOrPut(key) { masks.size }
                    raw += OperatingReading(
                        positions = masks.toList(),
                        target = step.target,
                        kind = step.kind,
                        scenarioId = scenario.id,
                        sourceIndex = sourceIndex,
                        revisited = first < masks.size,
                    )
                }
            }
            val sequentialReturn = raw.any { it.revisited }
            // One revisit marks every reading of that scenario as ordered.
            out += raw.map { it.copy(ordered = sequentialReturn) }
        }
        return out
    }

    // Bit i is set when control ids[i] is switched on.
    private fun controlMask(ids: List<String>, controls: Map<String, Boolean>): Int =
        ids.withIndex().fold(0) { mask, (bit, id) ->
            if (controls[id] == true) mask or (1 shl bit) else mask
        }

    fun returns(lesson: LessonDefinition): List<OperatingReading> =
        requirements(lesson.operatingScenarios(), lesson.practiceControlIds()).filter { it.revisited }

    /**
     * This returns true when no scenario produces ordered readings.
     */
    fun complete(
        lesson: LessonDefinition,
        revision: Long,
        events: List<String>,
    ): Boolean = requirements(lesson.operatingScenarios(), lesson.practiceControlIds())
        .filter { it.ordered }
        .all { it.eventKey(revision) in events }
}
