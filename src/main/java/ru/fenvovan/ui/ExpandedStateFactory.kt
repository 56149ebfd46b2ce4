/*
 * Returns a new MutableState set to false on each call, initialising a row's saveable expanded
 * flag.
 */
package ru.fenvovan.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ExpandedStateFactory : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
