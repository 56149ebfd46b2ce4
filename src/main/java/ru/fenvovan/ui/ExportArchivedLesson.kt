/*
 * Writes the controller's serialized project through FileExchangeService under a name built from
 * the document title, so a title Circuit yields Circuit.fenvovan.
 */
package ru.fenvovan.ui

import java.util.concurrent.CancellationException

import ru.fenvovan.platform.FileExchangeService
import ru.fenvovan.presentation.WorkshopController
import ru.fenvovan.presentation.WorkshopState

/**
 * Экспортирует текущий проект в файл `.fenvovan`; ошибки экспорта
 * передаются контроллеру, отмена корутины пробрасывается дальше.
 */
internal suspend fun exportArchivedLesson(
    files: FileExchangeService,
    state: WorkshopState,
    controller: WorkshopController
) {
    try {
        files.exportFile(
            "${state.document.title}.fenvovan",
            controller.exportProject()
        )
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (exception: Exception) {
        controller.reportError(
            exception.message ?: "Не удалось экспортировать схему"
        )
    }
}
