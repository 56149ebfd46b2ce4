/*
 * Holds two prebuilt composable lambdas that render fixed label strings, written as Unicode
 * escapes, with Material 3 Text: one standalone and padded, one typed for a Row scope.
 */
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
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.UiComposable
import androidx.compose.ui.unit.dp

internal object LearningIllustrationsLabels {
    /**
     * MaterialTheme is read when the lambda runs inside composition, not when the object
     * initializes; padding adds 8dp on each side and 4dp above and below.
     */
    internal val smallPaddedLabel: @Composable () -> Unit = { Text(text = "\u0423\u0432\u0435\u043B\u0438\u0447\u0438\u0442\u044C", style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)) }
    /**
     * The RowScope receiver lets this fill a Row-scoped content slot; with no explicit style, Text
     * uses the ambient text style.
     */
    internal val rowLabel: @Composable RowScope.() -> Unit = @Composable @UiComposable { Text(text = "\u0412\u0435\u0440\u043D\u0443\u0442\u044C\u0441\u044F \u043A \u0442\u0435\u043C\u0435") }
}
