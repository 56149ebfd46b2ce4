package ru.fenvovan.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import ru.fenvovan.data.CircuitArchive
import ru.fenvovan.data.ProjectRepository
import ru.fenvovan.data.newIdentifier

class WorkshopController(
    private val repository: ProjectRepository,
) : ViewModel() {
    private var checkJob: Job? = null
    internal var deletedToken: String? = null
    private var openJob: Job? = null
    private var simulationJob: Job? = null
    val state: StateFlow<WorkshopState>
    private val restoringProjectIds = mutableSetOf<String>()

    fun delete(id: String, onDeleted: (String) -> Unit) {
        viewModelScope.launch {
            safe {
                deleteAction(id, onDeleted)
            }
        }
    }

    fun undoDelete() {
        // Does nothing when no deletion token is held.
        deletedToken?.let { restoreProject(it) }
    }

    fun restoreProject(token: String, onRestored: () -> Unit = {}) {
        // A restore for this token is already in progress.
        if (!restoringProjectIds.add(token)) return
        viewModelScope.launch {
            try {
                safe {
                    restoreAction(token, onRestored)
                }
            } finally {
                // Runs even on failure or cancellation, so the same token can be restored again
                // later.
                restoringProjectIds.remove(token)
            }
        }
    }

    suspend fun importProject(bytes: ByteArray): Boolean {
        // Returns false without reading the bytes when the current session cannot be replaced.
        if (!canReplaceSession()) return false
        return try {
            val imported = withContext(Dispatchers.Default) { CircuitArchive.import(bytes) }
                .copy(id = newIdentifier())
            val snapshot = repository.create(imported)
            refresh()
            openProject(snapshot.document.id)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            reportError(error.message ?: "Не удалось импортировать файл")
            false
        }
    }

    fun exportProject(): ByteArray = CircuitArchive.export(state.value.document)

    override fun onCleared() {
        simulationJob?.cancel()
        checkJob?.cancel()
        openJob?.cancel()
        super.onCleared()
    }
}
