/*
 * Shows the parameters toggle label: a hide-defaults text with ↑ while parametersExpanded is true,
 * otherwise a text about values in the new schema with ↓. ReferenceParametersLabel wraps the flag
 * in a ParametersToggleLabel and calls it in the caller's RowScope.
 */
package ru.fenvovan.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ParametersToggleLabel(
    private val parametersExpanded: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
            Text(
                if (parametersExpanded.value) "Скрыть значения по умолчанию ↑" else "Значения в новой схеме ↓",
            )
    }
}

@Composable
internal fun RowScope.ReferenceParametersLabel(parametersExpanded: MutableState<Boolean>) =
    with(ParametersToggleLabel(parametersExpanded)) { invoke() }
