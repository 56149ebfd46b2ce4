package ru.fenvovan.assessment

import ru.fenvovan.content.AssessmentStep
import ru.fenvovan.content.LessonDefinition
import ru.fenvovan.content.StepKind
import ru.fenvovan.content.TestScenario

/**
 * Prefixes ending in a colon take a suffix; the end marker does not.
 */
const val TIMED_RUN_START = "timed-run:"
const val TIMED_RUN_END = "timed-run-end"
const val TIMED_RUN_TIME = "timed-run-time:"
const val TIMED_RUN_ACTIVE_CONTROL = "timed-run-active:"

/**
 * Null marks a step that does not set a control.
 */
fun AssessmentStep.manualControlValue(): Boolean? = when (kind) {
    StepKind.SET_CONTROL -> value
    StepKind.PRESS -> true
    StepKind.RELEASE -> false
    else -> null
}

/**
 * The set drops duplicate ids; sorting gives a stable order.
 */
fun LessonDefinition.practiceControlIds(): List<String> = buildSet {
    addAll(controlIds)
    operatingScenarios().forEach { scenario ->
        addAll(scenario.initialControls.keys)
        scenario.steps.forEach { step -> if (step.manualControlValue() != null) add(step.target) }
    }
}.sorted()

// Drops powered scenarios that only probe a measurement, unless they advance time or operate controls afterwards.
fun LessonDefinition.operatingScenarios(): List<TestScenario> =
    functionalTests.filter { scenario ->
        val finalMeasurement = scenario.steps.indexOfLast { it.kind == StepKind.ASSERT_MEASUREMENT }
        // With no measurement indexOfLast gives -1, so every step is kept.
        val afterMeasurement = scenario.steps.drop(finalMeasurement + 1)
        // Needs both a control change and a device, current or power assertion after the last
        // measurement.
        val manual = afterMeasurement.any { step -> step.manualControlValue() != null } &&
            afterMeasurement.any { step ->
                step.kind in setOf(
                    StepKind.ASSERT_DEVICE_STATE,
                    StepKind.ASSERT_BRANCH_CURRENT,
                    StepKind.ASSERT_POWER
                )
            }
        // Scenarios without power are always dropped.
        scenario.powerOn && !(
            "REQUIRE_MEASUREMENT" in completionRules &&
                scenario.steps.any { it.kind == StepKind.PLACE_PROBE } &&
                afterMeasurement.none { it.kind == StepKind.ADVANCE_VIRTUAL_TIME } && !manual
            )
    }
