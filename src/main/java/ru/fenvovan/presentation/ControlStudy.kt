/*
 * Records control runs and traveller-lamp observations as prefixed strings in WorkshopState
 * events, and reads them back. A control-run marker for the current circuit revision opens a run,
 * and the control-frame integers after it are grouped per run. Each solved running session can add
 * a lamp row keyed by revision and switch mask; travellerRows keeps the latest value per mask.
 * workingTravellerPolarity checks those rows for consistency, and once it resolves,
 * newTravellerObservations also emits a traveller-origin row that travellerBaseline reads.
 */
package ru.fenvovan.presentation

import ru.fenvovan.assessment.operatingScenarios
import ru.fenvovan.assessment.practiceControlIds
import ru.fenvovan.content.LessonDefinition
import ru.fenvovan.content.StepKind
import ru.fenvovan.simulation.DeviceState
import ru.fenvovan.simulation.SimulationResult

/**
 * The circuit revision follows this prefix; CourseProgress.resolveRevision also reads the last
 * such event as a fallback revision.
 */
const val CONTROL_RUN = "control-run:"
const val CONTROL_FRAME = "control-frame:"
private const val TRAVELLER_ORIGIN = "traveller-origin:"

/** Урок изучает органы управления, если они есть и хотя бы один рабочий сценарий обходится без перемотки времени. */
fun LessonDefinition.usesControlStudy(): Boolean =
    (moduleId.isNotEmpty() || mode == "TRANSFER") && practiceControlIds().isNotEmpty() &&
        operatingScenarios().any { scenario -> scenario.steps.none { it.kind == StepKind.ADVANCE_VIRTUAL_TIME } }

/**
 * Bit i is set only when the id at index i maps to true; absent or false ids leave it clear, e.g.
 * ids [a, b] with {a=false, b=true} give 0b10 = 2.
 */
fun Map<String, Boolean>.controlMask(ids: List<String>): Int = ids.withIndex()
    .fold(0) { mask, (index, id) -> if (this[id] == true) mask or (1 shl index) else mask }

/**
 * A marker for another revision ends the current run, so its frames are dropped until a matching
 * marker starts a new list; frames that are not integers are skipped.
 */
fun WorkshopState.poweredControlRuns(): List<List<Int>> {
    val result = mutableListOf<MutableList<Int>>()
    var current: MutableList<Int>? = null
    for (event in events) {
        when {
            // Запись начинается только с включения той же ревизии; иначе разрыв сессии
            // не должен присоединить чужой кадр к свежей цепочке.
            event.startsWith(CONTROL_RUN) -> {
                current = null
                if (event == CONTROL_RUN + document.circuitRevision) {
                    current = mutableListOf()
                    result += current
                }
            }
            // Frames seen before any matching marker are ignored because current is still null.
            current != null && event.startsWith(CONTROL_FRAME) -> event.removePrefix(CONTROL_FRAME).toIntOrNull()?.let { current.add(it) }
        }
    }
    return result
}

fun WorkshopState.travellerBaseline(): TravellerBaseline? {
    // Only the first origin event counts, and its revision is not compared with the current one; a
    // missing part, a non-number revision or a polarity other than exactly true or false gives
    // null.
    val row = events.firstOrNull { it.startsWith(TRAVELLER_ORIGIN) }?.split(':') ?: return null
    return TravellerBaseline(
        row.getOrNull(1)?.toLongOrNull() ?: return null,
        row.getOrNull(2)?.toBooleanStrictOrNull() ?: return null,
    )
}

/**
 * The extra row is read after the stored events, and a later row for the same mask overwrites an
 * earlier one, so an unsaved row takes precedence; rows for other revisions fail the prefix
 * filter.
 */
private fun WorkshopState.travellerRows(extra: String? = null): Map<Int, Boolean> {
    val rows = mutableMapOf<Int, Boolean>()
    val prefix = "traveller-lamp:" + document.circuitRevision + ":"
    sequenceOf(events.asSequence(), listOfNotNull(extra).asSequence())
        .flatten()
        .filter { it.startsWith(prefix) }
        .forEach { row ->
            val parts = row.removePrefix(prefix).split(':')
            val mask = parts.getOrNull(0)?.toIntOrNull()
            val powered = parts.getOrNull(1)?.toBooleanStrictOrNull()
            if (mask != null && powered != null) rows[mask] = powered
        }
    return rows
}

/** Полярность проходной схемы известна, если все четыре положения переключателей дали согласованное состояние лампы. */
fun WorkshopState.workingTravellerPolarity(extra: String? = null): Boolean? {
    val rows = travellerRows(extra)
    // Mask 0 gives the reference value: {0=true, 1=false, 2=false, 3=true} gives true, while a
    // missing or contradicting row gives null.
    val working = rows[0] ?: return null
    return working.takeIf {
        rows[0b001] == !it &&
            rows[0b010] == !it &&
            rows[0b011] == it
    }
}

fun WorkshopState.newTravellerObservations(result: SimulationResult): List<String> {
    if (
        lesson?.id != "" ||
        transfer ||
        mode != SessionMode.Running ||
        result !is SimulationResult.Solved
    ) return emptyList()
    val lamp = result.deviceStates[""] ?: return emptyList()
    val powered = when (lamp) {
        DeviceState.ON -> true
        DeviceState.DARK -> false
        else -> return emptyList()
    }
    val controlMask = result.state.controls.controlMask(listOf("", ""))
    val row = "traveller-lamp:" + document.circuitRevision + ":$controlMask:$powered"
    // An identical stored row adds nothing, so repeated solves do not grow the event list.
    if (events.contains(row)) return emptyList()
    // Polarity is sought only while no baseline exists, and the new row is passed as extra so it
    // counts before it is stored.
    val polarity = (if (travellerBaseline() == null) workingTravellerPolarity(row) else null)
        ?: return listOf(row)
    return listOf(row, TRAVELLER_ORIGIN + document.circuitRevision + ":" + polarity)
}
