/*
 * Saves the current project through the file service under a name built from the document title,
 * and reports any failure to the controller instead of throwing it.
 */
package ru.fenvovan.ui

import androidx.compose.runtime.State

import java.util.concurrent.CancellationException

import ru.fenvovan.platform.FileExchangeService
import ru.fenvovan.presentation.WorkshopController
import ru.fenvovan.presentation.WorkshopState

internal class ExportAction(
    private val files: FileExchangeService,
    private val controller: WorkshopController,
    private val state: State<WorkshopState>
) {
    suspend operator fun invoke() {
        try {
            // A title such as Board gives the file name Board.fenvovan.
            files.exportFile("${state.value.document.title}.fenvovan", controller.exportProject())
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Uses a fixed fallback message when the exception has none.
            controller.reportError(error.message ?: "Не удалось сохранить файл")
        }
    }
}
