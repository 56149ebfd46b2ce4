package ru.fenvovan.ui

import androidx.compose.runtime.MutableState

internal class ExpandMenuAction(
    private val menuDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Only ever sets the flag to true; this action never closes the menu.
        menuDelegate.value = true
    }
}
