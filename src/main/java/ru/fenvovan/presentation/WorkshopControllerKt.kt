/*
 * Records and reads string markers in the workshop event log: one helper closes an open timed run,
 * and the others track powered control states tagged with the current circuit revision.
 * newPoweredControlObservations turns a solved simulation result into new log lines. It writes
 * per-control entries for non-transfer M01 lessons and one combined control frame for
 * control-study lessons. observedPoweredControl later reads those per-control entries back from
 * the same log.
 */
package ru.fenvovan.presentation

import ru.fenvovan.assessment.TIMED_RUN_END
import ru.fenvovan.assessment.TIMED_RUN_START
import ru.fenvovan.assessment.practiceControlIds
import ru.fenvovan.simulation.SimulationResult

/**
 * Appends the end marker only when the latest start-or-end marker is a start; with no marker, an
 * empty list, or an already closed run, the list comes back unchanged.
 */
fun endTimedRun(events: List<String>): List<String> {
    val lastMark = events.lastOrNull {
        it == TIMED_RUN_END || it.startsWith(TIMED_RUN_START)
    }
    return if (lastMark?.startsWith(TIMED_RUN_START) == true) {
        events + TIMED_RUN_END
    } else events
}

/**
 * The circuit revision is part of the key, so entries written under an earlier revision never
 * match later checks.
 */
private fun WorkshopState.poweredControlPrefix(componentId: String): String =
    "powered-control:${document.circuitRevision}:$componentId:"

fun WorkshopState.observedPoweredControl(
    id: String,
    active: Boolean,
    afterOn: Boolean = false
): Boolean {
    val prefix = poweredControlPrefix(id)
    val activeIndex = events.lastIndexOf(prefix + active)
    if (activeIndex < 0) return false
    // With afterOn, the first recorded "true" must come before the last matching entry; e.g.
    // [prefix+true, prefix+false] with active=false gives indexes 0 < 1, so true.
    if (!afterOn) return true
    val enabledIndex = events.indexOf(prefix + true)
    return enabledIndex >= 0 && enabledIndex < activeIndex
}

internal fun WorkshopState.newPoweredControlObservations(
    result: SimulationResult
): List<String> {
    val lesson = lesson ?: return emptyList()
    if (
        mode != SessionMode.Running ||
        result !is SimulationResult.Solved ||
        (lesson.mode == "DIAGNOSIS" && !repaired)
    ) return emptyList()
    if (!lesson.usesControlStudy() &&
        (lesson.moduleId != "M01" || lesson.mode == "TRANSFER")
    ) return emptyList()
    val controls = lesson.practiceControlIds()
    if (controls.isEmpty()) return emptyList()
    if (lesson.moduleId == "M01" && lesson.mode != "TRANSFER") {
        return controls.mapNotNull { id ->
            if (document.component(id) == null) return@mapNotNull null
            val key = poweredControlPrefix(id)
            val value = "$key${result.state.controls[id] == true}"
            // Emits a value only when it differs from the last logged state of that same control,
            // so repeated solves add nothing.
            if (events.lastOrNull { it.startsWith(key) } == value) null
            else value
        }
    }
    // Other lessons log one mask frame, which is dropped if it equals the latest frame, or if the
    // latest frame-or-run marker is that same line.
    val frame = "$CONTROL_FRAME${result.state.controls.controlMask(controls)}"
    val last = events.asReversed().firstOrNull {
        it.startsWith(CONTROL_FRAME) || it.startsWith(CONTROL_RUN)
    }
    return if (last == frame) emptyList() else listOf(frame)
}
