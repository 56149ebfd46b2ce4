/*
 * Turns lesson test scenarios into measurement requirements and checks a journal of meter readings
 * against them. requirements replays each scenario's steps to snapshot the probe, control states
 * and virtual time for every asserted measurement. pending walks those requirements over readings
 * through matches, keeping a cursor per sequence so that ordered requirements consume readings in
 * turn. pendingMeasurements joins the two for a lesson: it first restores and filters readings
 * through TimedEvidence, then adds the extra demand from MeterFuseEvidence while the normal
 * reading after a blown fuse is missing.
 */
package ru.fenvovan.assessment

import ru.fenvovan.content.AssessmentStep
import ru.fenvovan.content.LessonDefinition
import ru.fenvovan.content.StepKind
import ru.fenvovan.content.TestScenario
import ru.fenvovan.domain.CircuitDocument
import ru.fenvovan.domain.Measurement
import ru.fenvovan.domain.MeterMode

object MeasurementEvidence {
    fun requirements(scenarios: List<TestScenario>): List<RequiredMeasurement> {
        // These are the controls set initially or switched by any step of any scenario. A timed
        // scenario compares all of them, so a control it never touches must read off.
        val allControls = scenarios.flatMap { scenario ->
            scenario.initialControls.keys +
                scenario.steps.filter { it.manualControlValue() != null }.map { it.target }
        }.toSet()
        return scenarios.flatMap { scenario ->
            val timed = scenario.steps.any { it.kind == StepKind.ADVANCE_VIRTUAL_TIME }
            val controlledIds = scenario.initialControls.keys +
                scenario.steps.filter { it.manualControlValue() != null }.map { it.target }
            // Timed scenarios track every control known to any scenario.
            val automationControls = if (timed) allControls else controlledIds
            // Every tracked control starts off, and then the scenario's initial states overwrite
            // it.
            val knownControls = automationControls.associateWith { false }.toMutableMap()
                .apply { putAll(scenario.initialControls) }
            var powerOnAt = 0.0
            var elapsed = 0.0
            var currentProbe: AssessmentStep? = null
            val measurements = mutableListOf<RequiredMeasurement>()
            for (step in scenario.steps) {
                step.manualControlValue()?.let { value ->
                    val before = knownControls[step.target] == true
                    // A control that flips restarts the settle clock. For example, a switch
                    // flipped at 2 s with an assertion at 5 s gives 3 s since the change.
                    if (before != value) powerOnAt = elapsed
                    knownControls[step.target] = value
                }
                when (step.kind) {
                    StepKind.ADVANCE_VIRTUAL_TIME -> elapsed += step.seconds
                    StepKind.PLACE_PROBE -> currentProbe = step
                    // An assertion made before any probe is placed yields no requirement, and the
                    // last placed probe serves every later assertion. Settle time is zero when
                    // power is off or no controls are tracked.
                    StepKind.ASSERT_MEASUREMENT -> currentProbe?.let { probe ->
                        measurements += RequiredMeasurement(
                            probe,
                            step,
                            knownControls.toMap(),
                            elapsed,
                            scenario.powerOn,
                            if (scenario.powerOn && knownControls.isNotEmpty()) elapsed - powerOnAt else 0.0,
                        )
                    }
                    else -> Unit
                }
            }
            // When a control state comes back after a different one, the measurements
            // of this scenario have to be taken in order.
            val revisitsControls = measurements.indices.any { later ->
                (0 until later).any { earlier ->
                    measurements[earlier].controls == measurements[later].controls &&
                        measurements.subList(earlier, later).any { it.controls != measurements[later].controls }
                }
            }
            // Control states A, B, A revisit A, so all three get the scenario id and positions 0
            // to 2. States A, A, B stay unordered.
            if (revisitsControls) {
                measurements.mapIndexed { index, requirement ->
                    requirement.copy(sequence = scenario.id, sequencePosition = index)
                }
            } else {
                measurements
            }
        }
    }

    fun pending(requirements: List<RequiredMeasurement>, measurements: List<Measurement>): List<RequiredMeasurement> {
        val usedBySequence = mutableMapOf<String, Int>()
        return requirements.filter { required ->
            val used = if (required.sequence.isEmpty()) 0 else usedBySequence[required.sequence] ?: 0
            val matchIndex = ((used until measurements.size)
                .firstOrNull { matches(required, measurements[it]) })
            if (required.sequence.isNotEmpty()) {
                // A miss moves the cursor to the end, so every later member of that sequence is
                // pending too.
                usedBySequence[required.sequence] = if (matchIndex == null) measurements.size else matchIndex + 1
            }
            matchIndex == null
        }
    }

    fun pendingMeasurements(
        lesson: LessonDefinition,
        document: CircuitDocument,
        measurements: List<Measurement>,
        events: List<String> = emptyList(),
    ): List<RequiredMeasurement> {
        // Only lessons that require measurements, outside diagnosis mode, have pending evidence.
        if (
            "REQUIRE_MEASUREMENT" !in lesson.completionRules ||
            lesson.mode == "DIAGNOSIS"
        ) return emptyList()
        val credited = TimedEvidence.restoreMeasurements(measurements, events)
            .filter { it.isCurrent(document) }
        // Fuse evidence is built from the raw journal with no events, so only a recorded normal
        // reading clears its demand.
        val fuse = MeterFuseEvidence.from(lesson, document.circuitRevision, measurements, emptyList())
        val requirements = requirements(lesson.functionalTests)
        // The final filter restores requirement order and drops duplicates coming from the two
        // sources.
        return buildList {
            addAll(pending(requirements, credited))
            // While the normal reading after the fuse is missing, every requirement except the
            // fuse warning stays pending, even if it was matched.
            if (fuse != null && !fuse.normalRecorded) {
                addAll(requirements.filter { it != fuse.warning })
            }
        }.let { pendingEvidence -> requirements.filter { it in pendingEvidence } }.distinct()
    }

    fun matches(requirement: RequiredMeasurement, m: Measurement): Boolean {
        val forward = m.from == requirement.probe.from && m.to == requirement.probe.to
        val reverse = m.from == requirement.probe.to && m.to == requirement.probe.from
        // A reading qualifies only if all of these hold: the same power state, no settle time
        // left, the probe's lead pair and mode name, and each listed control in its required state
        // (absent counts as off). It must also carry either the expected reason name or, when none
        // is expected, a finite value with no reason inside the optional bounds.
        return m.powerOn == requirement.powerOn &&
            TimedEvidence.remaining(requirement, m.timeSeconds, m.timing) <= 1e-9 &&
            (forward || reverse) &&
            m.mode.name == requirement.probe.mode &&
            requirement.controls.all { (control, expected) -> (m.controls[control] == true) == expected } &&
            if (requirement.assertion.expected.isNotEmpty()) m.reason?.name == requirement.assertion.expected
            else {
                // A reading without a value cannot satisfy a numeric assertion.
                val rawValue = m.value ?: return false
                // Swapped leads flip the sign of DC volts and amps, so -5 read across the reversed
                // pair counts as 5.
                val value = if (reverse && m.mode in setOf(MeterMode.V_DC, MeterMode.A)) -rawValue else rawValue
                m.reason == null &&
                    value.isFinite() &&
                    value >= requirement.assertion.minimum ?: Double.NEGATIVE_INFINITY &&
                    value <= requirement.assertion.maximum ?: Double.POSITIVE_INFINITY
            }
    }
}
