/*
 * Sets a Row-scoped button's text from a shared expanded flag, switching between a collapse label
 * and a contacts label.
 */
package ru.fenvovan.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class ReferenceButtonLabel(
    private val expandedState: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            if (expandedState.value) {
                "Свернуть ↑"
            } else {
                "Контакты и обозначение →"
            },
        )
    }
}

/**
 * Lets callers use the label as a RowScope extension; reading the state makes it recompose when
 * the flag flips.
 */
@Composable
internal fun RowScope.ReferenceExpandLabel(expanded: MutableState<Boolean>) = with(ReferenceButtonLabel(expanded)) { invoke() }
