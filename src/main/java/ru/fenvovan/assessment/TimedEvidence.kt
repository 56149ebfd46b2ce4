/*
 * Checks timed practice runs against lesson scenarios by replaying a string event log of run
 * starts and ends, clock settings, control switches and virtual time advances. The intervals
 * replay splits the log into stretches of constant state, from which currentTiming and
 * restoreMeasurements learn since when power and each control have held; remaining turns that into
 * seconds still to wait. progress picks the runs of one circuit revision and walks scenario steps
 * through match, or through matchIndependentHold when a lesson has several operating scenarios,
 * and complete requires every resulting observation to be DONE.
 */
package ru.fenvovan.assessment

import kotlin.math.abs
import kotlin.math.max
import ru.fenvovan.content.AssessmentStep
import ru.fenvovan.content.LessonDefinition
import ru.fenvovan.content.StepKind
import ru.fenvovan.content.TestScenario
import ru.fenvovan.domain.Measurement
import ru.fenvovan.domain.MeasurementTiming

/**
 * A run start carries the circuit revision, the time event sets absolute virtual seconds, and the
 * active event marks a control that is already on when the run starts.
 */
const val TIMED_RUN_START = "timed-run:"
const val TIMED_RUN_END = "timed-run-end"
const val TIMED_RUN_TIME = "timed-run-time:"
const val TIMED_RUN_ACTIVE_CONTROL = "timed-run-active:"

/**
 * Null means the step does not operate a control; PRESS and RELEASE count as switching the target
 * on and off.
 */
fun AssessmentStep.manualControlValue(): Boolean? = when (kind) {
    StepKind.SET_CONTROL -> value
    StepKind.PRESS -> true
    StepKind.RELEASE -> false
    else -> null
}

/**
 * The set keeps each control once, and the result is sorted by name.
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
        // With no measurement assertion, indexOfLast gives -1 and every step counts as after it.
        val afterMeasurement = scenario.steps.drop(finalMeasurement + 1)
        // A probing scenario still counts as operating when, after its last measurement, it both
        // switches a control and asserts device state, branch current or power.
        val manual = afterMeasurement.any { step -> step.manualControlValue() != null } &&
            afterMeasurement.any { step ->
                step.kind in setOf(
                    StepKind.ASSERT_DEVICE_STATE,
                    StepKind.ASSERT_BRANCH_CURRENT,
                    StepKind.ASSERT_POWER
                )
            }
        // Unpowered scenarios are always dropped.
        scenario.powerOn && !(
            "REQUIRE_MEASUREMENT" in completionRules &&
                scenario.steps.any { it.kind == StepKind.PLACE_PROBE } &&
                afterMeasurement.none { it.kind == StepKind.ADVANCE_VIRTUAL_TIME } && !manual
            )
    }

object TimedEvidence {
    private const val EPSILON = 0.000000001

    // Splits the event log into stretches of constant virtual time state inside each timed run.
    private fun intervals(events: List<String>): List<Interval> = buildList {
        // A null revision means no run is open, so snapshot records nothing and advances only move
        // the clock.
        var revision: Long? = null
        var time = 0.0
        var powerOnSince = 0.0
        val active = linkedMapOf<String, Boolean>()
        val controlsSince = linkedMapOf<String, Double>()
        fun snapshot(to: Double = time) { revision?.let { add(Interval(it, time, to, active.toMap(), MeasurementTiming(powerOnSince, controlsSince.toMap()))) } }
        for (event in events) {
            when {
                // Starting a run closes the previous stretch and resets the power-on time but
                // keeps the clock; a revision that does not parse as a number leaves the run
                // untracked.
                event.startsWith(TIMED_RUN_START) -> { snapshot(); revision = event.removePrefix(TIMED_RUN_START).toLongOrNull(); powerOnSince = time; active.clear(); controlsSince.clear() }
                // Setting the clock also counts as a fresh power-on; only finite non-negative
                // values are taken.
                event.startsWith(TIMED_RUN_TIME) -> event.removePrefix(TIMED_RUN_TIME).toDoubleOrNull()?.takeIf { it.isFinite() && it >= 0.0 }?.let { time = it; powerOnSince = it }
                event == TIMED_RUN_END -> { snapshot(); revision = null }
                // Active markers switch a control on without a controlsSince entry, so its hold
                // falls back to the power-on time.
                event.startsWith(TIMED_RUN_ACTIVE_CONTROL) -> active[event.removePrefix(TIMED_RUN_ACTIVE_CONTROL)] = true
                event.startsWith("control:") && revision != null -> {
                    // Closes the stretch before the change, possibly with zero length;
                    // controlsSince moves only on a real change, so repeating the current value
                    // keeps the hold running.
                    snapshot()
                    val record = event.removePrefix("control:")
                    // Splitting at the last colon lets a target name contain colons, and any value
                    // other than true counts as off.
                    val target = record.substringBeforeLast(':')
                    val value = record.substringAfterLast(':') == "true"
                    if ((active[target] == true) != value) controlsSince[target] = time
                    active[target] = value
                }
                // Only positive finite advances count, and the stretch covering them keeps the
                // state from before the advance.
                event.startsWith("advance:") -> event.removePrefix("advance:").toDoubleOrNull()?.takeIf { it.isFinite() && it > 0.0 }?.let { snapshot(time + it); time += it }
            }
        }
        // A run still open at the end gets a closing zero-length stretch at the current time.
        snapshot()
    }

    private fun sameControls(first: Map<String, Boolean>, second: Map<String, Boolean>): Boolean = (first.keys + second.keys).all { (first[it] == true) == (second[it] == true) }

    /**
     * Timing is known only while the newest run marker is a start and the last stretch ends at the
     * given time with the same revision and control states.
     */
    fun currentTiming(revision: Long, time: Double, controls: Map<String, Boolean>, events: List<String>): MeasurementTiming? {
        val last = events.lastOrNull { it == TIMED_RUN_END || it.startsWith(TIMED_RUN_START) }
        if (last == null || !last.startsWith(TIMED_RUN_START)) return null
        val interval = intervals(events).lastOrNull() ?: return null
        return interval.timing.takeIf { interval.revision == revision && abs(interval.to - time) <= EPSILON && sameControls(interval.controls, controls) }
    }

    /**
     * Fills timing only for powered measurements that lack it; when none lack it, the list is
     * returned unchanged.
     */
    fun restoreMeasurements(measurements: List<Measurement>, events: List<String>): List<Measurement> {
        if (measurements.none { it.powerOn == true && it.timing == null } || events.isEmpty()) return measurements
        val intervals = intervals(events)
        return measurements.map { measurement ->
            if (measurement.powerOn != true || measurement.timing != null) return@map measurement
            // A measurement matches stretches of its revision and control states that contain its
            // time, with EPSILON slack at both ends.
            val matching = intervals.filter { it.revision == measurement.circuitRevision && measurement.timeSeconds + EPSILON >= it.from && measurement.timeSeconds <= it.to + EPSILON && sameControls(it.controls, measurement.controls) }
            if (matching.isEmpty()) return@map measurement
            // Stretches can touch at one instant, such as a zero-length one at a control change;
            // taking the latest start gives the shortest held time.
            val powerOnSince = matching.maxOf { it.timing.powerOnSinceSeconds }
            val controlsSince = matching.flatMap { it.timing.controlsSinceSeconds.keys }.toSet().associateWith { target -> matching.maxOf { it.timing.controlsSinceSeconds[target] ?: it.timing.powerOnSinceSeconds } }
            measurement.copy(timing = MeasurementTiming(powerOnSince, controlsSince))
        }
    }

    fun remaining(required: RequiredMeasurement, time: Double, timing: MeasurementTiming?): Double {
        if (required.minimumHoldSeconds <= 0.0) return (required.minimumTimeSeconds - time).coerceAtLeast(0.0)
        if (timing == null) return required.minimumHoldSeconds
        // Required controls without a recorded change fall back to power-on, and with no required
        // controls the hold counts from power-on.
        val controlsSince = required.controls.keys.maxOfOrNull { timing.controlsSinceSeconds[it] ?: timing.powerOnSinceSeconds }
        val since = max(timing.powerOnSinceSeconds, controlsSince ?: timing.powerOnSinceSeconds)
        // Example: minimum time 5, hold 10, time 12, power on at 0 and a required control switched
        // at 4 give max(5 - 12, 10 - 8) = 2 seconds.
        return max(0.0, max(required.minimumTimeSeconds - time, required.minimumHoldSeconds - (time - since)))
    }

    fun scenarios(lesson: LessonDefinition): List<TestScenario> = lesson.operatingScenarios().filter { it.steps.any { step -> step.kind == StepKind.ADVANCE_VIRTUAL_TIME } }
    /**
     * A lesson without timed scenarios counts as complete.
     */
    fun complete(lesson: LessonDefinition, revision: Long, events: List<String>): Boolean = scenarios(lesson).all { scenario -> progress(lesson, scenario, revision, events).all { it.status == TimedStatus.DONE } }
    fun progress(lesson: LessonDefinition, authored: TestScenario, revision: Long, events: List<String>): List<TimedObservation> {
        // With several operating scenarios, every practice control gets an explicit initial state,
        // off unless the scenario sets it on.
        val scenario = if (lesson.operatingScenarios().size == 1) authored else authored.copy(initialControls = lesson.practiceControlIds().associateWith { authored.initialControls[it] == true })
        val starts = events.indices.filter { events[it].startsWith(TIMED_RUN_START) }
        val marker = "$TIMED_RUN_START$revision"
        // Only the newest run's unfinished result is reported; any completed run of this revision wins.
        var latest: List<TimedObservation>? = null
        // Walks run starts from newest to oldest and looks only at runs of this revision, each cut
        // at the next start or at its end marker.
        for (position in starts.indices.reversed()) {
            val index = starts[position]
            if (events[index] != marker) continue
            val end = starts.getOrNull(position + 1) ?: events.size
            val segment = events.subList(index + 1, end).takeWhile { it != TIMED_RUN_END }
            val timed = if (lesson.operatingScenarios().size > 1) matchIndependentHold(scenario, segment, true) else match(scenario, segment, true)
            if (timed.all { it.status == TimedStatus.DONE }) return timed
            // latest is kept only when the newest run in the whole log is of this revision.
            if (position == starts.lastIndex) latest = timed
        }
        // Without such a run, steps are matched against an empty, unstarted log.
        return latest ?: if (lesson.operatingScenarios().size > 1) matchIndependentHold(scenario, emptyList(), false) else match(scenario, emptyList(), false)
    }
    // Treats the control steps before the first hold as preconditions that may be reached in any order.
    private fun matchIndependentHold(scenario: TestScenario, events: List<String>, started: Boolean): List<TimedObservation> {
        // Falls back to ordered matching unless the steps before the first hold are distinct
        // control steps and at least one control value is required.
        val advance = scenario.steps.indexOfFirst { it.kind == StepKind.ADVANCE_VIRTUAL_TIME }; if (advance < 0) return match(scenario, events, started)
        val conditions = scenario.steps.take(advance); if (conditions.any { it.manualControlValue() == null }) return match(scenario, events, started); val start = conditions.map { it.target }; if (start.distinct().size != start.size) return match(scenario, events, started)
        val values = scenario.initialControls + conditions.associate { it.target to requireNotNull(it.manualControlValue()) }; if (values.isEmpty()) return match(scenario, events, started)
        val baseline = events.filter { it.startsWith(TIMED_RUN_ACTIVE_CONTROL) }.map { it.removePrefix(TIMED_RUN_ACTIVE_CONTROL) }.associateWith { true }.toMutableMap();
        val control = events.filter { it.startsWith("control:") || it.startsWith("advance:") }; var held = emptyList<String>()
        for ((controlIndex, event) in control.withIndex()) {
            // Hold evidence begins at the first advance taken while every required control has its
            // value; if there is none, held stays empty.
            if (event.startsWith("advance:") && values.all { (target, expected) -> (baseline[target] == true) == expected }) { held = control.drop(controlIndex); break }
            if (event.startsWith("control:")) { val record = event.removePrefix("control:"); baseline[record.substringBeforeLast(':')] = record.substringAfterLast(':') == "true" }
        }
        // The isolated match treats the conditions as initial controls, seeds its baseline with
        // active markers for the controls that are on at that point, and gets only the steps from
        // the first hold on.
        val isolated = match(scenario.copy(initialControls = values, steps = scenario.steps.drop(advance)), baselineActive(baseline) + held, started)
        // Indexes map back to the authored steps: a condition gets its own position, another
        // initial control its negative slot, and a later step shifts by advance, so index 0 with
        // advance 2 becomes 2.
        return isolated.map { it.copy(sourceIndex = when { it.sourceIndex < 0 -> conditions.indexOfFirst { condition -> condition.target == it.step.target }.takeIf { position -> position >= 0 } ?: (scenario.initialControls.keys.indexOf(it.step.target) - scenario.initialControls.size); else -> it.sourceIndex + advance }) }.sortedBy { it.sourceIndex }
    }
    private fun baselineActive(baseline: Map<String, Boolean>): List<String> = baseline.filterValues { it }.keys.map { "$TIMED_RUN_ACTIVE_CONTROL$it" }
    /**
     * Initial controls become leading SET_CONTROL steps numbered from minus their count up to -1;
     * only control and advance events are matched, while active markers seed the baseline.
     */
    private fun match(scenario: TestScenario, events: List<String>, started: Boolean): List<TimedObservation> { val result = ArrayList<TimedObservation>(); val controls = linkedMapOf<String, Boolean>(); val baseline = events.filter { it.startsWith(TIMED_RUN_ACTIVE_CONTROL) }.map { it.removePrefix(TIMED_RUN_ACTIVE_CONTROL) }.associateWith { true }.toMutableMap(); val events = events.filter { it.startsWith("control:") || it.startsWith("advance:") }; val scenarioSteps = scenario.initialControls.map { (target, value) -> AssessmentStep(StepKind.SET_CONTROL, target, value) } + scenario.steps
        var eventIndex = 0; var invalid = false
        scenarioSteps.forEachIndexed { index, step ->
            val manual = step.manualControlValue()
            if (manual == null && step.kind != StepKind.ADVANCE_VIRTUAL_TIME) return@forEachIndexed
            var status = TimedStatus.PENDING; var elapsed = 0.0
            if (manual != null) {
                controls[step.target] = manual
                // The leading control steps may be searched for further ahead in the log.
                val leading = result.size < maxOf(1, scenario.initialControls.size)
                // In a started run, a leading control that is already in its state counts as DONE
                // without consuming events; after the first step that is not DONE, invalid leaves
                // every later step PENDING.
                if (!invalid && started && leading && (baseline[step.target] == true) == manual) status = TimedStatus.DONE else if (!invalid) {
                    val record = "control:${step.target}:$manual"
                    // Skipped control events still update the baseline, so a later hold sees the
                    // state they set.
                    if (leading) { while (eventIndex < events.size && events[eventIndex] != record) { if (events[eventIndex].startsWith("control:")) consumeControl(baseline, events[eventIndex]); eventIndex++ } }
                    // Any other control step must be the very next event or it is WRONG_ORDER;
                    // once the log is used up it stays PENDING.
                    if (eventIndex < events.size) { if (events[eventIndex] == record) { consumeControl(baseline, events[eventIndex]); eventIndex++; status = TimedStatus.DONE } else status = TimedStatus.WRONG_ORDER }
                }
            } else if (!invalid) {
                // A hold is interrupted when any control set so far is not in its expected state
                // as the hold begins.
                if (controls.any { (target, expected) -> (baseline[target] == true) != expected }) status = TimedStatus.INTERRUPTED
                // Advances are summed until the hold length is reached, and any control event
                // inside the hold interrupts it.
                while (status != TimedStatus.INTERRUPTED && eventIndex < events.size && elapsed + EPSILON < step.seconds) { val event = events[eventIndex++]; if (event.startsWith("control:")) { status = TimedStatus.INTERRUPTED; continue }; event.removePrefix("advance:").toDoubleOrNull()?.let { if (it.isFinite() && it > 0.0) elapsed += it } }
                // Example for a 10 second hold: advances of 4 and 6 give DONE, 6 and 6 give
                // OVERSHOT, and 4 alone stays PENDING with 6 seconds left.
                if (status != TimedStatus.INTERRUPTED) { status = when { elapsed > step.seconds + EPSILON -> TimedStatus.OVERSHOT; abs(elapsed - step.seconds) <= EPSILON -> TimedStatus.DONE; else -> TimedStatus.PENDING } }
            }
            if (status != TimedStatus.DONE) invalid = true; result += TimedObservation(step, index - scenario.initialControls.size, controls.toMap(), status, (step.seconds - elapsed).coerceAtLeast(0.0))
        }
        return result
    }
    private fun consumeControl(baseline: MutableMap<String, Boolean>, event: String) { val record = event.removePrefix("control:"); baseline[record.substringBeforeLast(':')] = record.substringAfterLast(':') == "true" }

    /**
     * One stretch of virtual seconds from..to inside a run, with the control states and timing as
     * they stood then.
     */
    private data class Interval(val revision: Long, val from: Double, val to: Double, val controls: Map<String, Boolean>, val timing: MeasurementTiming)
}
