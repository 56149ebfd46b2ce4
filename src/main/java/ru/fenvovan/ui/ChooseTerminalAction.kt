/*
 * Packages a chooseComponentTerminal call with a fixed definition, instance and pin-choice holder
 * as a () -> Unit callback.
 */
package ru.fenvovan.ui

import androidx.compose.runtime.MutableState
import ru.fenvovan.domain.ComponentDefinition
import ru.fenvovan.domain.ComponentInstance
import ru.fenvovan.domain.PinRef

internal class ChooseTerminalAction(
    private val def: ComponentDefinition,
    private val component: ComponentInstance,
    private val pinChoices: MutableState<List<PinRef>?>,
) : () -> Unit {
    override fun invoke() { chooseComponentTerminal(def, component, pinChoices) }
}
