/*
 * Holds one immutable snapshot of the workshop screen: circuit document, optional lesson, view and
 * session mode, selection, simulation runtime and result, report, per-slot meter setup, probes,
 * undo/redo flags and save status. Every field has a default, so a new snapshot can be made with
 * copy, changing only the touched fields.
 */
package ru.fenvovan.presentation

import ru.fenvovan.assessment.AssessmentReport
import ru.fenvovan.content.LessonDefinition
import ru.fenvovan.domain.CircuitDocument
import ru.fenvovan.domain.Measurement
import ru.fenvovan.domain.MeterMode
import ru.fenvovan.domain.PinRef
import ru.fenvovan.domain.ViewKind
import ru.fenvovan.simulation.MeterConnection
import ru.fenvovan.simulation.MeterJack
import ru.fenvovan.simulation.SimulationResult
import ru.fenvovan.simulation.SimulationState

/**
 * connectedMeters and meterDrafts are both keyed by meter slot number, and activeMeterSlot selects
 * which entry activeMeterId reads.
 */
data class WorkshopState(
    val document: CircuitDocument = CircuitDocument(),
    val lesson: LessonDefinition? = null,
    val opening: ProjectOpening? = null,
    val lessonRestartNotice: String? = null,
    val view: ViewKind = ViewKind.MOUNTING, val mode: SessionMode = SessionMode.EditingPowerOff,
    val selected: String? = null, val selectedIds: Set<String> = emptySet(), val connecting: PinRef? = null, val runtime: SimulationState = SimulationState(), val result: SimulationResult? = null, val report: AssessmentReport? = null,
    val measurements: List<Measurement> = emptyList(), val meterMode: MeterMode = MeterMode.V_DC, val meterJack: MeterJack = MeterJack.V, val meterRange: Double = 1000.0,
    val activeMeterSlot: Int = 0,
    val connectedMeters: Map<Int, MeterConnection> = emptyMap(),
    val meterDrafts: Map<Int, MeterDraft> = emptyMap(),
    val probeA: PinRef? = null,
    val probeB: PinRef? = null,
    val probePicking: Int = 0,
    val meterConnected: Boolean = false, val prediction: String = "", val hypothesis: String = "",
    val hints: Int = 0, val canUndo: Boolean = false, val canRedo: Boolean = false,
    val notice: String? = null, val saving: Boolean = false, val saveFailed: Boolean = false,
    val lastSaveError: String? = null,
    val attemptId: String = "", val events: List<String> = emptyList(),
    val solutionRevealed: Boolean = false, val transfer: Boolean = false,
    val repaired: Boolean = false, val repairRevision: Long? = null
) {
    /**
     * Checks the active slot among connected meters first, then drafts, then falls back to a
     * generated id: slot 2 with no entry gives "meter2", and a connected meter in slot 2 wins over
     * a draft there.
     */
    val activeMeterId: String get() = connectedMeters[activeMeterSlot]?.id
        ?: meterDrafts[activeMeterSlot]?.id
        ?: "meter$activeMeterSlot"
}
