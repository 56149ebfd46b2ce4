package ru.fenvovan.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import ru.fenvovan.assessment.AssessmentReport
import ru.fenvovan.data.ProjectRepository
import ru.fenvovan.data.ProjectSnapshot
import ru.fenvovan.data.StoredAttempt
import ru.fenvovan.data.platformNowMillis
import ru.fenvovan.domain.EditorHistory

class WorkshopController(
    val repository: ProjectRepository,
    initial: DocumentDraft,
) : ViewModel() {
    private val mutable = MutableStateFlow(WorkshopState(initial))
    val state: StateFlow<WorkshopState> = mutable.asStateFlow()

    private var history = EditorHistory(initial)
    private val saveMutex = Mutex()
    private var pendingSaves = 0
    private val latestSaveRequests = mutableMapOf<String, Long>()
    private val deletedProjectIds = mutableSetOf<String>()
    private var saveSequence = 0L
    private val completedAttemptIds = mutableSetOf<String>()

    // Saves the project, its instrument session and any unfinished attempt in the background.
    // Only the newest save request for the shown project updates its saved/error state.
    fun persist() {
        val current = state.value
        if (current.document.id == "untitled" || current.lessonRestartNotice != null) return
        val isDeleted = deletedProjectIds.contains(current.document.id)
        if (isDeleted) return
        val historyToMark = history
        val requestId = ++saveSequence
        latestSaveRequests[current.document.id] = requestId
        // A counter rather than a flag, so overlapping saves keep the saving state on until the
        // last one finishes.
        pendingSaves += 1
        mutable.update { it.copy(saving = true) }
        viewModelScope.launch {
            try {
                saveMutex.withLock {
                    // Checked again inside the lock because the project may be deleted while this
                    // save waits behind another one.
                    if (deletedProjectIds.contains(current.document.id)) return@withLock
                    // While a probe is being picked, the active slot keeps its stored draft rather
                    // than the one being edited.
                    val drafts = if (current.probePicking > 0) current.meterDrafts else current.meterDrafts + (current.activeMeterSlot to current.draft())
                    val session = InstrumentSession(
                        activeMeterSlot = current.activeMeterSlot,
                        connectedMeters = current.connectedMeters,
                        meterDrafts = drafts,
                        tripped = current.runtime.tripped,
                        heat = current.runtime.heat,
                        measurements = if (current.lesson == null) current.measurements else emptyList(),
                        transferRequired = if (current.lesson == null) null else current.transfer,
                        lessonVersion = current.lesson?.version,
                        runtimeTime = current.runtime.timeSeconds
                    )
                    val activeLesson = current.lesson
                    val attempt = if (activeLesson == null || completedAttemptIds.contains(current.attemptId)) null else StoredAttempt(
                        id = current.attemptId,
                        lessonId = activeLesson.id,
                        lessonVersion = activeLesson.version,
                        faultSeed = activeLesson.faultCase?.seed?.toInt() ?: 0,
                        events = current.events,
                        hints = current.hints,
                        solutionRevealed = current.solutionRevealed,
                        measurements = current.measurements,
                        prediction = current.prediction,
                        passed = current.report?.passed == true,
                        transferAttempt = current.transfer || activeLesson.mode == "TRANSFER" || activeLesson.id in listOf("M08-07", "M08-08"),
                        misconception = current.hypothesis,
                        reportJson = current.report?.let { report -> Json.encodeToString(AssessmentReport.serializer(), report) },
                        completedAt = platformNowMillis()
                    )
                    repository.saveSession(
                        snapshot = ProjectSnapshot(
                            document = current.document,
                            controls = current.runtime.controls,
                            activeLessonId = current.lesson?.id,
                            activeAttemptId = current.attemptId,
                            instrumentSessionJson = Json.encodeToString(InstrumentSession.serializer(), session)
                        ),
                        attempt = attempt
                    )
                    // An attempt is marked completed only once it is saved with a report, so
                    // unfinished attempts are written again on every save.
                    if (attempt != null && current.report != null) completedAttemptIds += current.attemptId
                    // The history is marked saved only if it is the same object captured at
                    // request time and still holds the saved document, so edits made during the
                    // save stay unsaved.
                    if (history === historyToMark && history.document == current.document) {
                        history.markSaved()
                    }
                    if (state.value.document.id == current.document.id) {
                        val queuedLatest = latestSaveRequests[current.document.id]
                        // Only the newest request for this project clears the dirty flag and
                        // error, so an older save finishing late cannot hide a newer failure.
                        if (queuedLatest == requestId) {
                            mutable.update {
                                it.copy(
                                    dirty = false,
                                    lastSaveError = null,
                                    notice = if (it.lastSaveError != null && it.notice == it.lastSaveError) null else it.notice
                                )
                            }
                        }
                    }
                    safe { refreshProjects() }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it is not reported as a save failure.
                throw e
            } catch (e: Exception) {
                val safeMessage = e.message
                    ?: "Не удалось сохранить проект. Повторите сохранение или экспортируйте схему."
                // A failure from an older request or another project only posts a titled notice
                // and leaves the current project's dirty state alone.
                if (state.value.document.id == current.document.id && latestSaveRequests[current.document.id] == requestId) {
                    mutable.update { it.copy(dirty = true, lastSaveError = safeMessage, notice = safeMessage) }
                } else {
                    mutable.update { it.copy(notice = "${current.document.title}: $safeMessage") }
                }
            } finally {
                pendingSaves -= 1
                mutable.update { it.copy(saving = pendingSaves > 0) }
            }
        }
    }

}
