/*
 * Callable action that opens a menu by setting the shared expanded state to true.
 */
package ru.fenvovan.ui

import androidx.compose.runtime.MutableState

internal class ExpandMenuAction(
    private val menuExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuExpanded.value = true
    }
}
