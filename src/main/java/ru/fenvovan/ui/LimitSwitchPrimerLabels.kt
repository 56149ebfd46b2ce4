@file:Suppress(
    "ClassName",
    "FunctionName",
    "RedundantVisibilityModifier",
    "PropertyName",
    "RemoveRedundantBackticks",
    "ObjectPropertyName",
    "ComposableName",
    "PrivatePropertyName",
)

package ru.fenvovan.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.UiComposable

/**
 * None of these lambdas capture anything, so the shared instances never need rebuilding when the
 * primer recomposes.
 */
internal object LimitSwitchPrimerLabels {
    internal val dialogTitle: @Composable () -> Unit = { Text("Переключающий контакт") }
    internal val releasedChip: @Composable () -> Unit = { Text("Свободен") }
    /**
     * This one and the next take RowScope and fit row-based slots. The others here fit plain () ->
     * Unit slots.
     */
    internal val backToTaskLabel: @Composable RowScope.() -> Unit = @Composable @UiComposable { Text("К заданию") }
    internal val howToReadContactsLabel: @Composable RowScope.() -> Unit = @Composable @UiComposable { Text("Как читать контакты C, NO и NC") }
    internal val pressedChip: @Composable () -> Unit = { Text("Нажат") }
}
