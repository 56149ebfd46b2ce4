package ru.fenvovan.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import ru.fenvovan.content.LessonDefinition
import ru.fenvovan.content.forTransfer
import ru.fenvovan.data.ProjectRepository
import ru.fenvovan.data.ProjectSummary
import ru.fenvovan.data.StoredAttempt
import ru.fenvovan.data.UserSettings
import ru.fenvovan.domain.CircuitDocument
import ru.fenvovan.domain.EditorHistory
import ru.fenvovan.simulation.DefaultSimulationEngine
import ru.fenvovan.simulation.SimulationEngine

class WorkshopController(
    val repository: ProjectRepository,
    private val engine: SimulationEngine = DefaultSimulationEngine(),
) : ViewModel() {
    private val mutable = MutableStateFlow(WorkshopState())
    val state: StateFlow<WorkshopState> = mutable.asStateFlow()
    private var history = EditorHistory(CircuitDocument())
    private var openJob: Job? = null
    private var checkJob: Job? = null
    private var simulationJob: Job? = null
    private var desiredTime = 0.0
    private var lastTimedControls: Map<String, Boolean>? = null
    private val saveMutex = Mutex()
    private val settingsMutex = Mutex()
    private val mutableSettingsPersistence = MutableStateFlow(SettingsPersistence())
    val settingsPersistence: StateFlow<SettingsPersistence> = mutableSettingsPersistence.asStateFlow()
    private var pendingSaves = 0
    private var generation = 0L
    private var saveSequence = 0L
    private var pendingSettingsWrites = 0
    private var settingsSequence = 0L
    private val latestSaveRequests = mutableMapOf<String, Long>()
    private val deletedProjectIds = mutableSetOf<String>()
    private var deletedToken: String? = null
    private val completedAttemptIds = mutableSetOf<String>()
    val settings = MutableStateFlow(UserSettings())
    val projects = MutableStateFlow<List<ProjectSummary>>(emptyList())
    val attempts = MutableStateFlow<List<StoredAttempt>>(emptyList())

    init {
        viewModelScope.launch {
            try {
                safe { restoreSettings(requiredPersistence) }
            } finally {
                // Settings loading is over, whether it succeeded or not.
                mutableSettingsPersistence.update { it.copy(loading = false) }
                // Runs in finally so it happens even when restoring settings failed.
                safe { finishSettingsWrite(requiredPersistence) }
            }
        }
    }

    private val deletedProjects: Flow<List<ProjectSummary>> = repository.observeDeletedProjects()
        .catch { error ->
            reportError(error.message ?: "Не удалось прочитать удалённые проекты")
            // After a read failure, collectors get one empty list and the flow then completes
            // instead of failing downstream.
            emit(emptyList())
        }
    private val restoringProjectIds = mutableSetOf<String>()

    /**
     * Reads run one after another; if listing projects throws, attempts keep their previous value.
     */
    suspend fun refresh() {
        projects.value = repository.list()
        attempts.value = repository.attempts()
    }

    /**
     * Runs the action and turns any failure into the error message in state instead of throwing;
     * an exception without a message falls back to the generic text.
     */
    private suspend fun safe(action: suspend () -> Unit) {
        try {
            action()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (exception: Exception) {
            mutable.update {
                it.copy(error = exception.message ?: "Не удалось выполнить действие")
            }
        }
    }

    fun dismiss() = mutable.update { it.copy(error = null) }

    /**
     * In transfer mode the lesson is replaced by its forTransfer variant; otherwise it is used as
     * is.
     */
    private fun activeLesson(lesson: LessonDefinition, transferMode: Boolean): LessonDefinition =
        if (transferMode) lesson.forTransfer() else lesson

}
