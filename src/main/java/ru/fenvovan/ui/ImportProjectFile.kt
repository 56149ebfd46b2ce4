/*
 * Imports a project file, calling onImported only when the controller accepts the bytes and
 * reporting any exception to the controller.
 */
package ru.fenvovan.ui

import ru.fenvovan.platform.FileExchangeService
import ru.fenvovan.presentation.WorkshopController

internal suspend fun importProjectFile(
    files: FileExchangeService,
    controller: WorkshopController,
    onImported: () -> Unit,
) {
    try {
        // A null result returns with no callback and no error.
        val bytes = files.importFile() ?: return
        if (controller.importProject(bytes)) onImported()
    } catch (exception: Exception) {
        controller.reportError(exception.message ?: "Не удалось прочитать файл")
    }
}
