/*
 * Copies one project through the controller's repository while holding its save mutex, then
 * refreshes the controller and passes the copy to the callback before releasing the lock.
 */
package ru.fenvovan.presentation

import kotlinx.coroutines.sync.withLock
import ru.fenvovan.data.ProjectSnapshot

/** Репозиторная операция, вынесенная из тела [WorkshopController]. */
internal class ProjectCopy(
    private val controller: WorkshopController,
    private val id: String,
    private val onCopied: (ProjectSnapshot) -> Unit,
) {
    suspend operator fun invoke(): Unit = controller.saveMutex.withLock {
        val clone = controller.repository.copy(id)
        controller.refresh()
        onCopied(clone)
    }
}
