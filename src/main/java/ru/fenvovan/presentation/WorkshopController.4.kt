package ru.fenvovan.presentation

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import ru.fenvovan.data.newIdentifier
import ru.fenvovan.domain.ComponentCatalog
import ru.fenvovan.domain.EditResult
import ru.fenvovan.domain.EditorCommand
import ru.fenvovan.domain.EditorDocument
import ru.fenvovan.domain.EditorHistory
import ru.fenvovan.domain.ElectricalModel
import ru.fenvovan.domain.PinRef
import ru.fenvovan.domain.ViewKind
import ru.fenvovan.domain.Wire

class WorkshopController : ViewModel() {

    private val mutable = MutableStateFlow(WorkshopState())
    val state: StateFlow<WorkshopState> = mutable
    /**
     * The history holds the authoritative document. state mirrors it along with canUndo and
     * canRedo after each applied command.
     */
    private var history = EditorHistory(EditorDocument.empty())

    fun cancelProjectOpen() {
        stop()
        mutable.update { it.copy(opening = null) }
    }

    fun select(id: String?) {
        if (!interactionAllowed()) return
        mutable.update { it.copy(selectedId = id, selectedIds = setOfNotNull(id)) }
    }

    fun recordLearningEvent(event: String) {
        // Each event is recorded once. Repeats are ignored and not persisted.
        if (!interactionAllowed() || state.value.events.contains(event)) {
            return
        }
        mutable.update {
            it.copy(events = it.events + event)
        }
        persist()
    }

    fun selectMany(ids: Set<String>) {
        if (!interactionAllowed()) return
        // selectedId is the first id in the set's iteration order, or null when the set is empty.
        mutable.update { it.copy(selectedIds = ids, selectedId = ids.firstOrNull()) }
    }

    fun deleteSelected() {
        if (!interactionAllowed()) return
        val current = state.value
        if (current.selectedIds.isEmpty()) return
        // Ids that are not components are treated as wires. Everything selected is sent as a
        // single Batch command.
        command(
            EditorCommand.Batch(
                current.selectedIds.map { id ->
                    if (current.document.component(id) != null) EditorCommand.DeleteComponent(id)
                    else EditorCommand.DeleteWire(id)
                },
            ),
        )
    }

    fun view(kind: ViewKind) {
        if (!interactionAllowed()) return
        mutable.update { it.copy(view = kind) }
    }

    fun cancelConnection() {
        if (!interactionAllowed()) return
        mutable.update { current ->
            val meter = current.connectedMeters[current.activeMeterSlot]
            val draft = current.meterDrafts[current.activeMeterSlot]
            current.copy(
                connecting = null,
                mode = if (current.mode == SessionMode.Connecting) {
                    SessionMode.EditingPowerOff
                } else {
                    current.mode
                },
                probeA = when {
                    current.probePicking > 0 -> meter?.from ?: draft?.from
                    else -> current.probeA
                },
                probeB = when {
                    current.probePicking > 0 -> meter?.to ?: draft?.to
                    else -> current.probeB
                },
                probePicking = 0,
            )
        }
    }

    fun pin(pin: PinRef, lookup: DiagramContact? = null) {
        if (!interactionAllowed()) return
        val current = state.value
        if (!current.document.hasPin(pin)) return
        // Observation lookups apply only when neither a probe pick nor a wire is in progress.
        // Otherwise the pin falls through to probe or wire handling.
        if (
            lookup != null &&
            current.probePicking == 0 &&
            current.connecting == null
        ) {
            if (current.view != lookup.view) {
                reportError(
                    "Для этого наблюдения откройте вид «${lookup.viewName}».",
                )
                return
            }
            if (pin !in lookup.pins) {
                reportError(
                    "Вы выбрали ${pin.componentId}.${pin.pinId}. " +
                        "Найдите вывод, указанный в текущем шаге.",
                )
                return
            }
            dismiss()
            recordLearningEvent(lookup.event(pin))
            return
        }
        if (current.probePicking > 0) {
            when (current.probePicking) {
                1 -> mutable.update {
                    it.copy(
                        probePicking = 2,
                        probeA = pin,
                    )
                }

                else -> {
                    // Called before the probe change is written, in the same way as before
                    // structural edits in command().
                    forkCompletedAttempt()
                    mutable.update { latest ->
                        val withoutProbe = latest.copy(
                            probePicking = 0,
                            probeB = pin,
                        )
                        val existing = latest.connectedMeters[latest.activeMeterSlot]
                        // The draft for the active slot is always refreshed from the new probe
                        // pair, whether or not a meter is connected there.
                        val nextDraft = withoutProbe.meterDrafts +
                            (withoutProbe.activeMeterSlot to draft(withoutProbe))
                        withoutProbe.copy(
                            connectedMeters = if (existing == null) {
                                withoutProbe.connectedMeters
                            } else {
                                withoutProbe.connectedMeters + (
                                    withoutProbe.activeMeterSlot to existing.copy(
                                        from = requireNotNull(withoutProbe.probeA),
                                        to = pin,
                                    )
                                )
                            },
                            meterDrafts = nextDraft,
                        )
                    }
                    // Uses the snapshot from before the update, so the circuit is solved again
                    // only when the active slot already had a connected meter. A slot that only
                    // has a draft is left unsolved.
                    if (current.connectedMeters.containsKey(current.activeMeterSlot)) {
                        solve()
                    }
                    persist()
                }
            }
            return
        }
        if (current.mode in setOf(SessionMode.Running, SessionMode.Checking)) {
            return
        }
        if (current.connecting == null) {
            mutable.update {
                it.copy(
                    mode = SessionMode.Connecting,
                    connecting = pin,
                    selectedId = pin.componentId,
                    selectedIds = setOf(pin.componentId),
                )
            }
            return
        }
        val from = current.connecting
        if (pin == from) {
            cancelConnection()
            return
        }
        // Wires are matched regardless of direction, so A→B and B→A count as the same connection.
        val existing = current.document.wires.firstOrNull {
            it.from == from && it.to == pin || it.from == pin && it.to == from
        }
        if (existing != null) {
            mutable.update {
                it.copy(
                    selectedId = existing.id,
                    selectedIds = setOf(existing.id),
                    connecting = null,
                    mode = SessionMode.EditingPowerOff,
                    notice = "Этот провод уже есть на схеме",
                )
            }
            return
        }
        // The first end that belongs to a DC or AC source decides the colour: "N" or "-" gives
        // blue, "PE" gives green, and any other pin gives brown. If neither end is on a source,
        // the wire is brown.
        val colour = listOf(from, pin).firstNotNullOfOrNull { candidate ->
            val component = current.document.component(candidate.componentId)
            val definition = component?.let { ComponentCatalog.get(it.typeId) }
            if (
                definition?.electricalModel == ElectricalModel.SOURCE_DC ||
                definition?.electricalModel == ElectricalModel.SOURCE_AC
            ) {
                when (candidate.pinId) {
                    "N", "-" -> "blue"
                    "PE" -> "green"
                    else -> "brown"
                }
            } else {
                null
            }
        } ?: "brown"
        val wire = Wire(newIdentifier(), from, pin, colour)
        command(EditorCommand.Connect(wire))
        // The connecting state is cleared only if the wire was actually added. After a rejected
        // Connect, the first pin stays picked.
        if (state.value.document.wires.any { it.id == wire.id }) {
            cancelConnection()
            select(null)
        }
    }

    fun command(command: EditorCommand) {
        val current = state.value
        if (current.opening != null) return
        // While a report is shown, edits are ignored unless canReplaceSession() allows them.
        if (current.report != null && !canReplaceSession()) return
        // Turning a potentiometer is the only parameter edit allowed while the circuit runs.
        val potentiometerMove =
            current.mode == SessionMode.Running &&
                command is EditorCommand.SetParameter &&
                command.key == "position" &&
                current.document.component(command.componentId)?.typeId == "Potentiometer"
        // In Running and Checking modes, only camera moves and potentiometer position changes get
        // through.
        if (
            current.mode in setOf(SessionMode.Running, SessionMode.Checking) &&
            command !is EditorCommand.SetCamera &&
            !potentiometerMove
        ) {
            return
        }
        val before = history.document
        when (val result = history.execute(command)) {
            is EditResult.Rejected -> mutable.update { it.copy(notice = result.message) }
            is EditResult.Applied -> {
                // A changed circuitRevision marks a structural edit. It discards the previous
                // result and report, because they describe the old circuit.
                val structural = before.circuitRevision != result.document.circuitRevision
                if (structural) forkCompletedAttempt()
                mutable.update {
                    it.copy(
                        document = result.document,
                        canUndo = history.canUndo,
                        canRedo = history.canRedo,
                        notice = if (command is EditorCommand.SetCamera) it.notice else null,
                        result = if (structural) null else it.result,
                        report = if (structural) null else it.report,
                    )
                }
                // Runs after the new document is in state, so references are checked against it.
                pruneReferences()
                // Re-solves only when the potentiometer move changed the circuit and the session
                // is still running.
                if (potentiometerMove && structural && state.value.mode == SessionMode.Running) {
                    solve()
                }
                persist()
            }
        }
    }

}
