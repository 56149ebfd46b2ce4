package ru.fenvovan.presentation

import android.app.Application
import androidx.lifecycle.ViewModel
import kotlin.math.abs
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import ru.fenvovan.R
import ru.fenvovan.content.StepKind
import ru.fenvovan.data.newIdentifier
import ru.fenvovan.domain.ComponentCatalog
import ru.fenvovan.domain.ComponentInstance
import ru.fenvovan.domain.EditorCommand
import ru.fenvovan.domain.EditorHistory
import ru.fenvovan.domain.Placement
import ru.fenvovan.domain.ViewKind

class WorkshopController(
    app: Application,
    private val id: String?,
    initialPreference: String?,
) : ViewModel() {
    private val context = app.applicationContext
    private val mutable = MutableStateFlow(
        WorkshopState(
            saveFailureMessage = context.getString(R.string.save_failed),
            lessonResultLabels = CircuitUiText.lessonResultLabels(context)
        ).withPreference(initialPreference, allowTraining = true)
    )
    private val state: StateFlow<WorkshopState> = mutable

    private var history = EditorHistory()
    private var simulationJob: Job? = null
    private var checkJob: Job? = null
    private var openJob: Job? = null
    private var generation = 0L
    private var desiredTime = 0.0

    private var lastTimedControls: Map<String, Boolean>? = null

    // Drops selections, meters, probes and pending connections that point at parts no longer in the document.
    private fun pruneReferences() {
        // Compare-and-set loop: every pruned field comes from one snapshot, and if the state
        // changed meanwhile the whole pass is redone on the new value.
        var current: WorkshopState
        do {
            current = mutable.value
            val meters = current.connectedMeters.filterValues {
                current.document.hasPin(it.from) && current.document.hasPin(it.to)
            }
            val validSelected = current.selectedIds.filterTo(mutableSetOf()) {
                current.document.component(it) != null || current.document.wires.any { wire ->
                    wire.id == it
                }
            }
            val drafts = current.meterDrafts.mapValues { (_, draft) ->
                draft.copy(
                    from = draft.from?.takeIf { current.document.hasPin(it) },
                    to = draft.to?.takeIf { current.document.hasPin(it) }
                )
            }
            val connecting = current.connecting?.takeIf { endpoint ->
                current.document.hasPin(endpoint)
            }
            // Keep the current selection if it survived, otherwise take any remaining id, or null
            // when nothing is left.
            val selected = current.selected?.takeIf(validSelected::contains)
                ?: validSelected.firstOrNull()
            // True only if the active slot still has a meter whose two pins both exist.
            val activeMeter = current.activeMeterSlot in meters
            val probeA = current.probeA?.takeIf { current.document.hasPin(it) }
            val probeB = current.probeB?.takeIf { current.document.hasPin(it) }
            val pruned = current.copy(
                mode = if (current.mode == SessionMode.Connecting && connecting == null) {
                    SessionMode.EditingPowerOff
                } else {
                    current.mode
                },
                selectedIds = validSelected,
                selected = selected,
                connectedMeters = meters,
                connecting = connecting,
                activeMeterConnected = activeMeter,
                meterDrafts = drafts,
                probeA = probeA,
                probeB = probeB
            )
            if (mutable.compareAndSet(current, pruned)) return
        } while (true)
    }

    /**
     * The first part of this type from the lesson's starting document whose id is missing from the
     * current document. Null without a lesson or when every such part is still present.
     */
    fun recoverableLessonComponent(type: String): ComponentInstance? {
        val current = state.value
        val saved = current.lesson?.initialDocument
            ?.components
            ?.firstOrNull { it.typeId == type && current.document.component(it.id) == null }
        return saved
    }

    fun add(type: String) {
        if (!interactionAllowed()) return
        val current = state.value
        val definition = ComponentCatalog[type] ?: return
        val labels = current.document.components.map { it.label }.toSet()
        var number = 1
        // Both "label №n" and "label n" forms count as taken. With "X №1" and "X 2" present, the
        // new part gets "X №3".
        while (labels.contains("${definition.label} №$number") || labels.contains("${definition.label} $number")) {
            number += 1
        }
        var index = 0
        // Checks slots in order until one is clear in every view. A part with no placement in a
        // view counts as sitting at (40, 40), so it blocks slot 0 at (48, 48).
        while (!isFree(current, placementFor(index))) index += 1
        val restored = recoverableLessonComponent(type)
        if (restored != null) {
            val lesson = requireNotNull(current.lesson)
            val initial = lesson.initialDocument
            // Put the restored part back where the lesson had it in each view, unless that spot is taken.
            val commands = ViewKind.entries.map { view ->
                val savedPlacement = initial.layout(view).placements[restored.id]
                val blocked = current.document.components.any { existing ->
                    val modifiedPlacement = current.document.layout(view).placements[existing.id]
                    val occupiedPlacement = modifiedPlacement ?: Placement(40.0, 40.0)
                    // Blocked when any part lies within 144 on both axes of the saved spot.
                    savedPlacement != null && abs(occupiedPlacement.x - savedPlacement.x) < 144 && abs(occupiedPlacement.y - savedPlacement.y) < 144
                }
                // Each view falls back to the free grid slot on its own, so one view can keep the
                // lesson spot while another does not.
                val placement = savedPlacement?.takeUnless { blocked } ?: placementFor(index)
                EditorCommand.Move(restored.id, placement, view)
            }
            command(
                EditorCommand.Batch(
                    listOf(EditorCommand.Add(restored, placementFor(index), current.view)) + commands
                )
            )
            return
        }
        command(
            EditorCommand.Add(
                ComponentInstance(
                    id = newIdentifier(),
                    typeId = type,
                    label = "${definition.label} №$number"
                ),
                placementFor(index),
                current.view
            )
        )
    }

    // Grid slot for new parts: four per row, 176 apart.
    private fun placementFor(index: Int) = Placement(
        48.0 + index % 4 * 176,
        48.0 + (index / 4) * 176
    )

    private fun isFree(state: WorkshopState, placement: Placement) = ViewKind.entries.all { projection ->
        state.document.components.none { component ->
            val placed = state.document.layout(projection).placements[component.id] ?: Placement(40.0, 40.0)
            abs(placed.x - placement.x) < 144 && abs(placed.y - placement.y) < 144
        }
    }

    fun undo() {
        if (!interactionAllowed()) return
        // Editing history is locked while running or checking, and while a report is shown unless
        // the session may be replaced.
        if (state.value.mode in setOf(SessionMode.Running, SessionMode.Checking) ||
            (state.value.report != null && !canReplaceSession())
        ) return
        forkCompletedAttempt()
        cancelConnection()
        while (true) {
            val current = mutable.value
            if (
                mutable.compareAndSet(
                    current,
                    current.copy(
                        document = history.undo(),
                        hasUndo = history.canUndo,
                        hasRedo = history.canRedo
                    )
                )
            ) break
        }
        // The undone document can lack parts that selections, meters or probes still name.
        pruneReferences()
        persist()
    }

    fun redo() {
        if (!interactionAllowed()) return
        if (state.value.mode in setOf(SessionMode.Running, SessionMode.Checking) ||
            (state.value.report != null && !canReplaceSession())
        ) return
        forkCompletedAttempt()
        cancelConnection()
        while (true) {
            val current = mutable.value
            if (
                mutable.compareAndSet(
                    current,
                    current.copy(
                        document = history.redo(),
                        hasUndo = history.canUndo,
                        hasRedo = history.canRedo
                    )
                )
            ) break
        }
        pruneReferences()
        persist()
    }

    fun power() {
        if (!interactionAllowed()) return
        if (state.value.mode == SessionMode.Checking) return
        if (state.value.mode == SessionMode.Running) {
            stop()
            return
        }
        forkCompletedAttempt()
        cancelConnection()
        while (true) {
            val current = mutable.value
            // Recomputed on each retry so the markers match the state that is actually written.
            val events = current.lesson?.functionalTests?.any { test ->
                test.steps.any { it.kind == StepKind.ADVANCE_VIRTUAL_TIME }
            } == true
            val controlStudy = current.lesson?.let { lesson ->
                usesControlStudy(lesson) &&
                    (lesson.mode != "DIAGNOSIS" || current.repaired)
            } == true
            // Snapshot of the controls at the start of a timed run, and null for any other run.
            lastTimedControls = current.runtime.controls.takeIf { events }
            if (
                mutable.compareAndSet(
                    current,
                    current.copy(
                        mode = SessionMode.Running,
                        simulationError = null,
                        simulationWarning = null,
                        events = if (!events && !controlStudy) {
                            current.events
                        } else {
                            // Markers record the circuit revision, the start time and each control
                            // that is on when the timed run begins.
                            buildList {
                                addAll(current.events)
                                if (events) {
                                    add("timed-run:${current.document.circuitRevision}")
                                    add("timed-run-time:${current.runtime.timeSeconds}")
                                    current.runtime.controls
                                        .filterValues { it }
                                        .keys
                                        .forEach { add("timed-run-active:$it") }
                                }
                                if (controlStudy) {
                                    add("control-run:${current.document.circuitRevision}")
                                }
                            }
                        }
                    )
                )
            ) break
        }
        solve()
    }

    fun stop() {
        if (state.value.probePicking > 0) cancelConnection()
        lastTimedControls = null
        // The current time is kept, while controls, analog controls and recordings are cleared
        // below.
        desiredTime = state.value.runtime.timeSeconds
        generation += 1
        simulationJob?.cancel()
        checkJob?.cancel()
        openJob?.cancel()
        while (true) {
            val current = mutable.value
            if (
                mutable.compareAndSet(
                    current,
                    current.copy(
                        mode = SessionMode.EditingPowerOff,
                        events = endTimedRun(current.events),
                        opening = current.opening?.let { opening ->
                            if (opening.error == null) {
                                opening.copy(message = "Открытие прервано. Повторите попытку.")
                            } else {
                                opening
                            }
                        },
                        connecting = null,
                        simulationError = null,
                        probePicking = 0,
                        runtime = current.runtime.copy(
                            controls = emptyMap(),
                            analogControls = emptyMap(),
                            recording = emptyMap()
                        )
                    )
                )
            ) break
        }
    }

    fun onBackground() {
        // A shown lesson result is left as is, but the state is persisted in every case.
        if (state.value.mode != SessionMode.LessonResult) stop()
        persist()
    }

}
