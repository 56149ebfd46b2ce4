/*
 * Soft-deletes a project under the save mutex and resets the editor if the open document was the
 * one removed.
 */
package ru.fenvovan.presentation

import kotlinx.coroutines.sync.withLock
import ru.fenvovan.domain.CircuitDocument
import ru.fenvovan.domain.EditorHistory

internal suspend fun WorkshopController.deleteAction(id: String, onDeleted: (String) -> Unit) {
    // A repeat call with an id already recorded does nothing, so onDeleted is not called again.
    saveMutex.withLock { if (!deletedProjectIds.contains(id)) {
        val token = repository.softDelete(id); deletedToken = token; deletedProjectIds.add(id)
        if (state.value.document.id == id) { stop(); desiredTime = 0.0; history = EditorHistory(CircuitDocument()); mutable.value = WorkshopState(saving = pendingSaves > 0) }
        refresh(); onDeleted(token)
    } }
}
