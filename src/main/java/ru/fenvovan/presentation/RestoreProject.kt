/*
 * Undoes one deletion by token under the save mutex, clears that token's bookkeeping, refreshes,
 * then calls the callback.
 */
package ru.fenvovan.presentation

import kotlinx.coroutines.sync.withLock

/** Репозиторная операция, вынесенная из тела [WorkshopController]. */
internal class RestoreProject(
    private val controller: WorkshopController,
    private val token: String,
    private val onRestored: () -> Unit,
) {
    suspend operator fun invoke(): Unit = controller.saveMutex.withLock {
        controller.repository.undoDelete(token)
        controller.deletedProjectIds.remove(token)
        // Cleared only on a match, so a different pending deletion keeps its token.
        if (controller.deletedToken == token) controller.deletedToken = null
        controller.refresh()
        onRestored()
    }
}
