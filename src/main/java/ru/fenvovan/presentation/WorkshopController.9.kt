package ru.fenvovan.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.fenvovan.data.ProjectRepository
import ru.fenvovan.data.ProjectSnapshot
import ru.fenvovan.data.ProjectSummary
import ru.fenvovan.data.UserSettings
import ru.fenvovan.domain.EditorCommand

/** Owns current circuit state, history, and persistence side effects. */
class WorkshopController(
    val repository: ProjectRepository,
    blocks: List<BlockDefinition> = BlockCatalog.all,
    initialNetlist: Netlist? = null,
    initialSheet: Sheet = Sheet("S1", "Лист 1", 1400f, 800f),
    initialProjectId: String? = null,
    initialTitle: String? = null,
    initialSettings: UserSettings = UserSettings(),
    initialSaved: Boolean = false,
    initialDirty: Boolean = !initialSaved,
) : ViewModel() {
    private val blocks = blocks.associateBy { it.id }
    private val history = History(EditorSnapshot.create(blocks, initialSheet, initialNetlist))
    private val mutableState = MutableStateFlow(
        WorkshopState(
            document = history.current.toDocument(passive = false, initialProjectId, initialTitle),
            catalog = blocks,
            settings = initialSettings,
            dirty = initialDirty,
            autosaved = initialSaved,
        ),
    )
    val state = mutableState.asStateFlow()

    private var pending: EditorCommand.SetValue? = null
    private var settingsSequence = 0L
    private val settingsMutex = Mutex()
    private var pendingSettingsWrites = 0
    private val mutableSettingsPersistence = MutableStateFlow(
        SettingsPersistence(
            saved = initialSaved,
            message = if (!initialSaved) "Не удалось подключить локальное хранение настроек" else null,
        ),
    )
    val settingsPersistence = mutableSettingsPersistence.asStateFlow()
    val catalog = repository.catalog.stateIn(viewModelScope, SharingStarted.WhileSubscribed(stopTimeoutMillis), state.value.catalog.values.toList())
    val deletedProjects: Flow<List<ProjectSummary>> = repository.deletedProjects.stateIn(viewModelScope, SharingStarted.WhileSubscribed(stopTimeoutMillis), emptyList())
    private val settings = MutableStateFlow(initialSettings)

    var deletedToken: String? = null
        private set

    val projectCatalog = repository.catalog.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(stopTimeoutMillis),
        emptyList(),
    )
    private val mutableGenerating = MutableStateFlow(false)
    val generating = mutableGenerating.asStateFlow()

    /** Applies a validated settings change and persists the result locally. */
    fun updateSettings(change: (UserSettings) -> UserSettings) {
        // Changes are ignored while settings are still loading.
        if (mutableSettingsPersistence.value.loading) return
        // If the change or its validation throws, the error is reported and the current settings
        // stay as they were.
        val next = runCatching { change(settings.value).validated() }
            .getOrElse { error -> reportError(error.message ?: "Проверьте настройки"); return }
        // The in-memory settings change even if the later write fails; retrySettings resends this
        // value.
        settings.value = next
        saveSettings(next)
    }

    fun updateSettings(value: UserSettings) = updateSettings { value }

    private fun saveSettings(value: UserSettings) {
        // The monotonic request id prevents stale repository writes from winning after races.
        val request = ++settingsSequence
        pendingSettingsWrites += 1
        mutableSettingsPersistence.update { it.copy(saving = true, message = null) }
        viewModelScope.launch {
            try {
                settingsMutex.withLock {
                    // A write that waits on the mutex is dropped if a newer request arrived
                    // meanwhile. For example, with requests 1, 2 and 3 made quickly, 2 is skipped
                    // and only 1 and 3 reach the repository.
                    if (request != settingsSequence) return@launch
                    repository.saveSettings(value)
                    if (request == settingsSequence) mutableSettingsPersistence.update { it.copy(message = null) }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (request == settingsSequence) mutableSettingsPersistence.update {
                    it.copy(message = error.message ?: "Не удалось сохранить настройки")
                }
            } finally {
                // This also runs on the early return for a stale request, so the counter falls
                // back to zero and saving clears only after every launched write has ended.
                pendingSettingsWrites -= 1
                mutableSettingsPersistence.update { it.copy(saving = pendingSettingsWrites > 0) }
            }
        }
    }

    /**
     * Retry is ignored while any write is still in flight.
     */
    fun retrySettings() = if (!mutableSettingsPersistence.value.saving) saveSettings(settings.value) else Unit

    fun resetSettings() = updateSettings { UserSettings() }

    fun projectRename(id: String, title: String) {
        if (title.isBlank()) {
            reportError("Введите название проекта")
            return
        }
        // The open project is renamed through an editor command instead of the repository.
        if (state.value.document.id == id) {
            command(EditorCommand.Rename(title))
            return
        }
        viewModelScope.launch {
            safe { renameProjectAction(id, title) }
        }
    }

    fun projectCopy(id: String, onCopied: (ProjectSnapshot) -> Unit = {}) {
        viewModelScope.launch {
            safe { copyProjectAction(id, onCopied) }
        }
    }

}
