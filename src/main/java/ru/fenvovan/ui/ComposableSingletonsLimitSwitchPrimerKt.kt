@file:Suppress(
    "ClassName",
    "FunctionName",
    "RedundantVisibilityModifier",
    "PropertyName",
    "RemoveRedundantBackticks",
    "ObjectPropertyName",
    "ComposableName",
    "ComposableSingletonsLimitSwitchPrimerKt",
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
internal object `ComposableSingletons$LimitSwitchPrimerKt` {
    internal val `lambda$745537901`: @Composable () -> Unit = { Text("Переключающий контакт") }
    internal val `lambda$1484448507`: @Composable () -> Unit = { Text("Свободен") }
    /**
     * This one and the next take RowScope and fit row-based slots. The others here fit plain () ->
     * Unit slots.
     */
    internal val `lambda$657771878`: @Composable RowScope.() -> Unit = @Composable @UiComposable { Text("К заданию") }
    internal val `lambda$-1801252881`: @Composable RowScope.() -> Unit = @Composable @UiComposable { Text("Как читать контакты C, NO и NC") }
    internal val `lambda$-742251790`: @Composable () -> Unit = { Text("Нажат") }
}
