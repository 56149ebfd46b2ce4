/*
 * Click handler that inverts the shared parameters-expanded flag each time it runs.
 */
package ru.fenvovan.ui

import androidx.compose.runtime.MutableState

internal class ToggleParametersAction(
    private val parametersExpandedState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        parametersExpandedState.value = !parametersExpandedState.value
    }
}
