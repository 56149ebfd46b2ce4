/*
 * Renames one project in the repository under the controller's save mutex and refreshes before
 * unlocking, so other saveMutex holders never see the rename unrefreshed.
 */
package ru.fenvovan.presentation

import kotlinx.coroutines.sync.withLock

/** Репозиторная операция, вынесенная из тела [WorkshopController]. */
internal class ProjectRename(
    private val controller: WorkshopController,
    private val id: String,
    private val title: String,
) {
    suspend operator fun invoke(): Unit = controller.saveMutex.withLock {
        controller.repository.rename(id, title)
        controller.refresh()
    }
}
