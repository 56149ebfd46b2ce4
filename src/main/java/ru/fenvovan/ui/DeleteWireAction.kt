/*
 * Sends a delete-wire command to the controller and, when the wire is gone afterwards, stores the
 * document's circuit revision in caller-supplied state.
 */
package ru.fenvovan.ui

import androidx.compose.runtime.MutableState

import ru.fenvovan.domain.EditorCommand
import ru.fenvovan.domain.Wire
import ru.fenvovan.presentation.WorkshopController

internal class DeleteWireAction(
    private val controller: WorkshopController,
    private val wire: Wire,
    private val deletedAtRevision: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        controller.command(EditorCommand.DeleteWire(wire.id))
        // Remember the revision only if the wire is actually gone
        if (controller.state.value.document.wires.none { it.id == wire.id }) {
            deletedAtRevision.value = controller.state.value.document.circuitRevision
        }
    }
}
