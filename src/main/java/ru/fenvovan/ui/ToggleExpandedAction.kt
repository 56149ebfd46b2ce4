/*
 * Flips the expanded flag, then asks for a reveal only when the section has just opened.
 */
package ru.fenvovan.ui

import androidx.compose.runtime.MutableState

internal class ToggleExpandedAction(
    private val expandedState: MutableState<Boolean>,
    private val revealDetailsState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        expandedState.value = !expandedState.value
        // This reads the flipped value, so collapsing also clears any pending reveal.
        revealDetailsState.value = expandedState.value
    }
}
