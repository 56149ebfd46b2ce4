/*
 * Selects the given wire in the controller by its id, packaged as a () -> Unit callback object.
 */
package ru.fenvovan.ui

import ru.fenvovan.domain.Wire
import ru.fenvovan.presentation.WorkshopController

internal class SelectWireAction(
    private val controller: WorkshopController,
    private val wire: Wire,
) : () -> Unit {
    override fun invoke() {
        controller.select(wire.id)
    }
}
