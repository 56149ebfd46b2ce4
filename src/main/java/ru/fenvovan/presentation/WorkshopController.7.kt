package ru.fenvovan.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.fenvovan.assessment.Diagnosis
import ru.fenvovan.domain.EditorHistory
import ru.fenvovan.simulation.MeterConnection

/**
 * View model that runs the workshop session: measuring, hypotheses, hints, revealing,
 * checking, repairs and errors.
 */
class WorkshopController : ViewModel() {

    private var checkJob: Job? = null
    internal var generation = 0L
    internal val mutable = MutableStateFlow(WorkshopState())
    val state: StateFlow<WorkshopState> = mutable.asStateFlow()
    internal var history = EditorHistory(mutable.value.document)

    fun measure() {
        if (!interactionAllowed() || state.value.mode == SessionMode.Checking) return
        forkCompletedAttempt()
        val s = state.value
        val probeA = s.probeA
        val probeB = s.probeB
        // Both probes must be set and sit on pins of the current document.
        if (probeA == null || probeB == null || !s.document.hasPin(probeA) || !s.document.hasPin(probeB)) {
            reportError("Выберите красный и чёрный щупы на выводах цепи.")
            return
        }
        // Reuse the meter already on this slot, then its draft, before taking a free id.
        val meterId = s.connectedMeters[s.activeMeterSlot]?.id
            ?: s.meterDrafts[s.activeMeterSlot]?.id
            ?: availableMeterId(s.activeMeterSlot, s)
        val meter = MeterConnection(
            id = meterId,
            mode = s.meterMode,
            positive = probeA,
            negative = probeB,
            jack = s.meterJack,
            rangeId = s.meterRange,
        )
        // Replaces this slot's meter and draft; other slots are kept.
        mutable.update {
            it.copy(
                connectedMeters = it.connectedMeters + (s.activeMeterSlot to meter),
                meterDrafts = it.meterDrafts + (
                    s.activeMeterSlot to MeterDraft(meterId, s.meterMode, s.meterJack, s.meterRange, probeA, probeB)
                ),
                meterActive = true,
            )
        }
        solve(restart = true)
    }

    fun prediction(text: String) {
        if (interactionAllowed() && state.value.mode != SessionMode.Checking) {
            forkCompletedAttempt()
            mutable.update { it.copy(prediction = text) }
            persist()
        }
    }

    fun hypothesis(text: String) {
        val current = state.value
        // Repeating the same text is a no-op and does not fork or persist.
        if (!interactionAllowed() || current.mode == SessionMode.Checking || current.hypothesis == text) return
        // Once repaired, the hypothesis is fixed for this attempt.
        if (current.repaired) {
            reportError("После ремонта гипотеза зафиксирована. Для другого диагноза начните новую попытку.")
            return
        }
        forkCompletedAttempt()
        mutable.update { it.copy(hypothesis = text) }
        persist()
    }

    fun hint() {
        if (!interactionAllowed() || state.value.mode == SessionMode.Checking) return
        forkCompletedAttempt()
        mutable.update {
            // Clamped to the lesson's hint levels: with 3 levels, a fourth request keeps hints at
            // 3; without a lesson it stays 0.
            val next = it.hints + 1
            val max = it.lesson?.hintLevels?.size ?: 0
            it.copy(hints = minOf(next, max))
        }
        persist()
    }

    fun reveal() {
        if (!interactionAllowed() || !canReplaceSession()) return
        val current = state.value
        val lesson = current.lesson ?: return
        stop()
        forkCompletedAttempt()
        // A transfer session reveals its own variant's circuit; otherwise the first positive
        // fixture is shown.
        val blueprint = if (current.transfer) lesson.transferVariant.document else lesson.positiveFixtures.first()
        // Keeps the session's id and title and bumps the revision by one, so the revealed circuit
        // counts as a new revision of the same document.
        val repaired = blueprint.copy(
            id = current.document.id,
            circuitRevision = current.document.circuitRevision + 1L,
            title = current.document.title,
        )
        // Starts a fresh history from the revealed document instead of extending the old one.
        history = EditorHistory(repaired)
        mutable.update {
            it.copy(
                document = history.document,
                selected = null,
                simulation = null,
                showFaultHint = false,
                revealed = false,
                message = "Показана готовая схема. Попытка сохранится как тренировка с подсказкой.",
                revealUsed = true,
            )
        }
        // Runs after the document swap, since selection and meters may refer to pins that no
        // longer exist.
        pruneReferences()
        persist()
    }

    fun resetLesson() {
        val current = state.value
        val lesson = current.lesson ?: return
        startLesson(lesson, current.transfer)
    }

    fun check() {
        if (!interactionAllowed() || state.value.mode == SessionMode.Checking) return
        forkCompletedAttempt()
        // Read after forkCompletedAttempt, so the check sees the forked state.
        val current = state.value
        val lesson = current.lesson ?: return
        stop()
        // Captured after stop(), so runCheck can compare its token with the generation current
        // when it finishes.
        val token = generation
        // Checking is set before the job launches; measure, hint, prediction and hypothesis return
        // early while it holds.
        mutable.update {
            it.copy(
                mode = SessionMode.Checking,
                simulation = null,
            )
        }
        // The check runs in the background, tagged with the generation it was started in.
        checkJob = viewModelScope.launch { runCheck(token, this@WorkshopController, current, lesson) }
    }

    fun repairSelected() {
        if (!interactionAllowed()) return
        val current = state.value
        val lesson = current.lesson ?: return
        val fault = lesson.faultCase ?: return
        if (current.repaired) {
            reportError("Неисправность уже исправлена. Проверьте работу схемы.")
            return
        }
        if (current.mode in setOf(SessionMode.Running, SessionMode.Checking)) {
            reportError("Выключите питание перед исправлением.")
            return
        }
        if (current.selected == null) {
            reportError("Сначала выберите деталь или провод.")
            return
        }
        // Each refusal above and here reports and returns before forkCompletedAttempt, so a
        // rejected repair leaves the attempt untouched.
        if (!Diagnosis.hasDiagnosticObservations(
                lesson = lesson,
                document = current.document,
                measurements = current.measurements,
                repairRevision = current.repairRevision,
            )
        ) {
            reportError(
                "До ремонта запишите измерения неисправной цепи. Откройте «Прибор» и проверьте возможную причину."
            )
            return
        }
        if ("REQUIRE_HYPOTHESIS" in lesson.completionRules && current.hypothesis.isBlank()) {
            reportError("Перед ремонтом выберите гипотезу по своим измерениям.")
            return
        }
        forkCompletedAttempt()
        // Only the fault's target repairs; any other selection is logged as an inspection and not
        // persisted.
        if (current.selected == fault.target) {
            // Revision grows by one, e.g. 4 to 5, and repairRevision records 5 so later
            // observations are tied to the repaired circuit.
            history = EditorHistory(
                current.document.copy(
                    circuitRevision = current.document.circuitRevision + 1L,
                )
            )
            mutable.update {
                it.copy(
                    document = history.document,
                    selected = null,
                    simulation = null,
                    showFaultHint = false,
                    revealed = false,
                    repaired = true,
                    repairRevision = history.document.circuitRevision,
                    events = it.events + "repair:${current.selected}" +
                        "repair-revision:${history.document.circuitRevision}",
                    message = "Действие выполнено. Включите питание, повторите измерения и проверьте поведение.",
                )
            }
            persist()
        } else {
            mutable.update { it.copy(message = "Осмотр выполнен. Проверьте гипотезу измерениями и поведением цепи.", events = it.events + "inspect:${current.selected}") }
        }
    }

    fun reportError(message: String) = mutable.update { it.copy(message = message) }

    /**
     * Returns false when the session may not be replaced, leaving mode unchanged.
     */
    fun resumeEditing(): Boolean {
        if (!interactionAllowed() || !canReplaceSession()) return false
        stop()
        forkCompletedAttempt()
        mutable.update { it.copy(mode = SessionMode.EditingPowerOff, simulation = null) }
        persist()
        return true
    }
}
