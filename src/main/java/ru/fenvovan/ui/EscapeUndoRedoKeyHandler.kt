/*
 * Maps keyboard shortcuts to WorkshopController actions and returns whether the event was
 * consumed, so a Compose key listener can stop handled keys from propagating further.
 */
package ru.fenvovan.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import ru.fenvovan.presentation.WorkshopController

internal class EscapeUndoRedoKeyHandler(
    private val controller: WorkshopController
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down events act; key-up returns false, so one press triggers the action once
        // rather than twice.
        if (event.type != KeyEventType.KeyDown) {
            return false
        }
        return when {
            event.key == Key.Escape -> {
                controller.cancelConnection()
                true
            }
            (event.isCtrlPressed || event.isMetaPressed) && event.key == Key.Z -> {
                if (event.isShiftPressed) controller.redo() else controller.undo()
                true
            }
            (event.isCtrlPressed || event.isMetaPressed) && event.key == Key.Y -> {
                controller.redo()
                true
            }
            else -> false
        }
    }
}
