/*
 * Runs one test scenario against a simulation engine and collects pass/fail observations, meter
 * measurements and evidence strings. The run method solves the initial state, then walks the steps
 * in order. Control steps and time advances re-solve through a local helper that replaces the
 * shared state and result. Probe steps replace the meter list, and assertion steps read whatever
 * result is latest. A powered scenario that advances virtual time keeps a timed log, which is
 * stamped into every recorded measurement and returned with the evidence.
 */
package ru.fenvovan.assessment

import kotlin.math.absoluteValue
import ru.fenvovan.content.StepKind
import ru.fenvovan.content.TestScenario
import ru.fenvovan.domain.CircuitDocument
import ru.fenvovan.domain.ElectricalModel
import ru.fenvovan.domain.Measurement
import ru.fenvovan.simulation.DefaultSimulationEngine
import ru.fenvovan.simulation.FaultInstance
import ru.fenvovan.simulation.MeterConnection
import ru.fenvovan.simulation.MeterJack
import ru.fenvovan.simulation.SimulationEngine
import ru.fenvovan.simulation.SimulationInput
import ru.fenvovan.simulation.SimulationResult
import ru.fenvovan.simulation.SimulationState

/** Executes a test scenario's steps and assertions against the simulation engine. */
class ScenarioRunner(
    private val simulation: SimulationEngine = DefaultSimulationEngine(),
) {
    /**
     * The scenario passes only if it produced at least one observation, every observation passed,
     * and the final result is Solved. A cancellation checked before each step ends the run early
     * with a failed verdict.
     */
    fun run(
        document: CircuitDocument,
        scenario: TestScenario,
        faults: List<FaultInstance> = emptyList(),
        cancelled: () -> Boolean = { false },
    ): ScenarioObservation {
        // Meters start empty, so nothing is measured until a PLACE_PROBE step runs.
        var state = SimulationState(scenario.initialControls)
        var meters = emptyList<MeterConnection>()
        // The measurements from this initial solve are never recorded, because only the local
        // solve helper adds to the measurement list.
        var result = simulation.solve(
            SimulationInput(document, state, powerOn = scenario.powerOn, faults = faults, cancelled = cancelled),
        )
        // The log stays null unless the scenario is powered and has at least one time-advance
        // step. While it is null, every later timedLog?.add is a no-op.
        val timedLog = if (
            scenario.powerOn && scenario.steps.any { it.kind == StepKind.ADVANCE_VIRTUAL_TIME }
        ) {
            // The log opens with a revision marker and time zero, then gets one entry per
            // initially active control.
            mutableListOf("$TIMED_RUN_START${document.circuitRevision}", "${TIMED_RUN_TIME}0.0").apply {
                scenario.initialControls.forEach { (controlId, active) ->
                    if (active) add("$TIMED_RUN_ACTIVE_CONTROL$controlId")
                }
            }
        } else {
            null
        }
        val observations = mutableListOf<AssertionObservation>()
        val measurements = mutableListOf<Measurement>()
        val evidence = mutableListOf<String>()
        // These are the controls from the last solved state, so the helper logs only changes.
        var previousControls = scenario.initialControls
        // The time defaults to the current one. The result is always replaced, so assertions see a
        // failure, but state and measurements change only on a Solved result.
        fun solve(time: Double = state.timeSeconds) {
            val previousTime = state.timeSeconds
            result = simulation.solve(
                SimulationInput(document, state, meters, time, scenario.powerOn, faults, cancelled),
            )
            (result as? SimulationResult.Solved)?.let { solved ->
                state = solved.state
                // A control missing from the previous map counts as false. A new control engaged
                // as true logs "control:id:true", while one that is false logs nothing.
                state.controls.forEach { (controlId, engaged) ->
                    if ((previousControls[controlId] == true) != engaged) timedLog?.add("control:$controlId:$engaged")
                }
                previousControls = state.controls
                // Only forward movement is logged, as the difference. For example, going from 2.0
                // s to 2.5 s adds "advance:0.5".
                if (state.timeSeconds > previousTime) {
                    timedLog?.add("advance:${state.timeSeconds - previousTime}")
                }
                // The timing reflects the log as it stands after this solve, and each new
                // measurement is copied with it.
                val timing = TimedEvidence.currentTiming(
                    revision = document.circuitRevision,
                    time = state.timeSeconds,
                    controls = state.controls,
                    events = timedLog.orEmpty(),
                )
                measurements.addAll(solved.measurements.map { it.copy(timing = timing) })
            }
        }
        // These are the ordered reading requirements, keyed by step index. They are used when a
        // current or power assertion reads a finite value. The ids are the initial control keys
        // plus the targets of steps that carry a manual control value, sorted.
        val requirements = OperatingReadingEvidence.requirements(
            scenarios = listOf(scenario),
            ids = (scenario.initialControls.keys + scenario.steps.mapNotNull { step ->
                step.takeIf { it.manualControlValue() != null }?.target
            }).sorted(),
        ).filter { it.ordered }.associateBy { it.sourceIndex }
        (result as? SimulationResult.Solved)?.let { state = it.state }

        scenario.steps.forEachIndexed { index, step ->
            if (cancelled()) {
                // Observations and measurements gathered so far are kept, but the timed log and
                // evidence are not returned.
                return ScenarioObservation(
                    scenario.id,
                    scenario.title,
                    false,
                    observations,
                    measurements,
                    "Проверка отменена",
                )
            }
            when (step.kind) {
                StepKind.SET_CONTROL, StepKind.PRESS, StepKind.RELEASE -> {
                    // requireNotNull throws if a control step has no manual value, which aborts
                    // the whole run.
                    state = state.setControl(step.target, requireNotNull(step.manualControlValue()))
                    solve()
                }
                // The target time is the current time plus the step's seconds. Any other change
                // the solver makes is logged by the helper.
                StepKind.ADVANCE_VIRTUAL_TIME -> solve(state.timeSeconds + step.seconds)
                StepKind.PLACE_PROBE -> {
                    val from = step.from
                    val to = step.to
                    if (from != null && to != null) {
                        // valueOf throws IllegalArgumentException when the step's mode string
                        // names no MeterMode.
                        val mode = ru.fenvovan.domain.MeterMode.valueOf(step.mode)
                        // The single new connection replaces any earlier probe. The red jack is A
                        // only for current mode. The range is 1e6 for OHM and CONTINUITY and 1000
                        // otherwise.
                        meters = listOf(
                            MeterConnection(
                                mode = mode,
                                from = from,
                                to = to,
                                redJack = if (mode == ru.fenvovan.domain.MeterMode.A) MeterJack.A else MeterJack.V,
                                range = if (mode in setOf(
                                        ru.fenvovan.domain.MeterMode.OHM,
                                        ru.fenvovan.domain.MeterMode.CONTINUITY,
                                    )
                                ) 1e6 else 1000.0,
                            ),
                        )
                        solve()
                    } else {
                        // A probe without both endpoints records a failed observation and does not
                        // re-solve.
                        addObservation(observations, index, false, "Две точки прибора", "Не заданы")
                    }
                }
                StepKind.ASSERT_DEVICE_STATE -> {
                    // This is null when the last result is not Solved or has no state for the
                    // target. In that case the actual text falls back to describe(result).
                    val actual = (result as? SimulationResult.Solved)?.deviceStates?.get(step.target)?.name
                    val model = document.component(step.target)?.let {
                        ru.fenvovan.domain.ComponentCatalog.get(it.typeId)?.electricalModel
                    }
                    addObservation(
                        observations,
                        index,
                        passed = actual == step.expected,
                        expected = AssessmentLanguage.componentName(document, step.target) + ": " + stateText(model, step.expected),
                        actual = actual?.let { stateText(model, it) } ?: describe(result),
                    )
                }
                StepKind.ASSERT_BRANCH_CURRENT, StepKind.ASSERT_POWER -> {
                    // Branch current is compared as an absolute value, so -0.3 A is checked as 0.3
                    // A. Power is compared with its sign.
                    val value = when (step.kind) {
                        StepKind.ASSERT_POWER -> (result as? SimulationResult.Solved)?.power?.get(step.target)
                        else -> (result as? SimulationResult.Solved)?.branchCurrents?.get(step.target)?.absoluteValue
                    }
                    // Missing bounds are open, so a step with only a minimum accepts any larger
                    // finite value.
                    val minimum = step.minimum ?: Double.NEGATIVE_INFINITY
                    val maximum = step.maximum ?: Double.POSITIVE_INFINITY
                    // Evidence is added whenever a finite value is read for a step with an ordered
                    // requirement, whether or not the range check passes.
                    value?.takeIf { it.isFinite() }?.let {
                        requirements[index]?.let { reading -> evidence.add(reading.eventKey(document.circuitRevision)) }
                    }
                    addObservation(
                        observations,
                        index,
                        passed = value != null && value.isFinite() && value in minimum..maximum,
                        expected = AssessmentLanguage.componentName(document, step.target) + ": " + AssessmentLanguage.range(
                            step.minimum,
                            step.maximum,
                            if (step.kind == StepKind.ASSERT_POWER) "Вт" else "А",
                        ),
                        actual = value?.let { AssessmentLanguage.number(it) + " " + if (step.kind == StepKind.ASSERT_POWER) "Вт" else "А" }
                            ?: describe(result),
                    )
                }
                StepKind.ASSERT_MEASUREMENT -> {
                    // This is the last measurement from the most recent solve, taken from the
                    // result and not from the accumulated list.
                    val measurement = (result as? SimulationResult.Solved)?.measurements?.lastOrNull()
                    // A non-empty expected value asserts a meter warning by reason name. Otherwise
                    // the step needs a reading with no reason whose value lies within the bounds.
                    val passed = if (step.expected.isNotEmpty()) {
                        measurement?.reason?.name == step.expected
                    } else {
                        measurement?.takeIf { it.reason == null }?.value?.let { value ->
                            value in (step.minimum ?: Double.NEGATIVE_INFINITY)..(step.maximum ?: Double.POSITIVE_INFINITY)
                        } ?: false
                    }
                    // The unit applies only to the expected text and follows the last probe mode,
                    // defaulting to volts when no probe was placed. The actual text uses the
                    // measurement's own unit.
                    val unit = when (meters.lastOrNull()?.mode) {
                        ru.fenvovan.domain.MeterMode.A -> "А"
                        ru.fenvovan.domain.MeterMode.OHM,
                        ru.fenvovan.domain.MeterMode.CONTINUITY,
                        -> "Ом"
                        else -> "В"
                    }
                    val expected = if (step.expected.isNotEmpty()) {
                        // A reason name that matches no MeasurementReason falls back to generic
                        // wording.
                        ru.fenvovan.domain.MeasurementReason.entries
                            .firstOrNull { it.name == step.expected }
                            ?.let(AssessmentLanguage::reasonName)
                            ?: "Ожидаемое предупреждение прибора"
                    } else {
                        AssessmentLanguage.range(step.minimum, step.maximum, unit)
                    }
                    val actual = measurement?.let {
                        it.reason?.let(AssessmentLanguage::reasonName)
                            ?: it.value?.let { number -> AssessmentLanguage.number(number) + " " + it.unit }
                            ?: "Показание не получено"
                    } ?: describe(result)
                    addObservation(observations, index, passed, expected, actual)
                }
                StepKind.ASSERT_NO_CRITICAL_DIAGNOSTIC -> {
                    // The step passes only if the last result is Solved and has no critical
                    // diagnostic. A non-Solved result yields null, which compares as false.
                    val solved = result as? SimulationResult.Solved
                    addObservation(
                        observations,
                        index,
                        solved?.diagnostics?.none { it.critical } == true,
                        expected = "Устойчивая сеть без критической ошибки",
                        actual = describe(result),
                    )
                }
            }
        }
        // Only the final result decides the execution failure, so an unsolved intermediate state
        // that later recovers does not count.
        val executionFailure = if (result is SimulationResult.Solved) null else describe(result)
        timedLog?.add(TIMED_RUN_END)
        // This applies only to scenarios that assert a FUSE_BLOWN reading. Each tripped meter id
        // is reset, and if the reset actually cleared the trip, a replacement event built from the
        // recorded measurements is added as evidence.
        if (
            scenario.steps.any {
                it.kind == StepKind.ASSERT_MEASUREMENT && it.expected == "FUSE_BLOWN"
            }
        ) {
            meters.map(MeterConnection::id).filter(state.tripped::contains).forEach { tripId ->
                state = state.resetProtection(tripId, false)
                if (tripId !in state.tripped) evidence += MeterFuseEvidence.replacementEvent(
                    document.circuitRevision,
                    tripId,
                    measurements,
                )
            }
        }
        // The evidence entries follow the timed log in the returned list.
        return ScenarioObservation(
            scenario.id,
            scenario.title,
            observations.isNotEmpty() && observations.all { it.passed } && executionFailure == null,
            observations,
            measurements,
            executionFailure,
            (timedLog.orEmpty() + evidence).toMutableList(),
        )
    }

    private fun addObservation(
        output: MutableList<AssertionObservation>,
        index: Int,
        passed: Boolean,
        expected: String,
        actual: String,
    ) {
        output += AssertionObservation(index, passed, expected, actual)
    }

    /**
     * For socket models, three state names get wording specific to line and neutral. Any other
     * model or value uses the generic state name.
     */
    private fun stateText(model: ElectricalModel?, value: String?): String = if (model == ElectricalModel.SOCKET) {
        when (value) {
            "ENERGIZED" -> "между L и N есть напряжение"
            "OPEN" -> "напряжение L–N не определено: нет общего электрического отсчёта"
            "DEENERGIZED" -> "напряжение между L и N равно нулю"
            else -> AssessmentLanguage.stateName(value)
        }
    } else {
        AssessmentLanguage.stateName(value)
    }

    /**
     * Solved diagnostics are joined with ". " and read "Без ошибок" when there are none.
     * Invalid-circuit diagnostics use the default joinToString separator.
     */
    private fun describe(result: SimulationResult): String = when (result) {
        is SimulationResult.Solved -> result.diagnostics.joinToString(". ") { it.message }.ifEmpty { "Без ошибок" }
        is SimulationResult.InvalidCircuit -> result.diagnostics.joinToString { it.message }
        is SimulationResult.UnsupportedModel -> result.message
        is SimulationResult.NonConvergent -> result.message
        SimulationResult.Cancelled -> "Проверка отменена"
    }
}
