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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.UiComposable

/**
 * Each lambda captures no state, so it is created once as an object property and the same instance
 * is passed on every recomposition.
 */
internal object GlossaryHelpLabels {
    /**
     * The style is read from MaterialTheme when the lambda runs, so the text follows the theme of
     * the calling composition.
     */
    internal val confirmTermTitle: @Composable @UiComposable () -> Unit = { Text(text = "\u041F\u043E\u044F\u0441\u043D\u0438\u0442\u044C \u043E\u0431\u043E\u0437\u043D\u0430\u0447\u0435\u043D\u0438\u0435?", style = MaterialTheme.typography.titleLarge) }
    internal val declineTermLabel: @Composable RowScope.() -> Unit = @Composable @UiComposable { Text(text = "\u041F\u0440\u043E\u0434\u043E\u043B\u0436\u0438\u0442\u044C \u0431\u0435\u0437 \u043F\u043E\u0434\u0441\u043A\u0430\u0437\u043A\u0438") }
    internal val previousTermLabel: @Composable RowScope.() -> Unit = @Composable @UiComposable { Text(text = "\u2039 К предыдущему понятию") }
    internal val closeTermLabel: @Composable RowScope.() -> Unit = @Composable @UiComposable { Text(text = "\u041F\u043E\u043D\u044F\u0442\u043D\u043E") }
    internal val retrySaveLabel: @Composable RowScope.() -> Unit = @Composable @UiComposable { Text(text = "\u041F\u043E\u0432\u0442\u043E\u0440\u0438\u0442\u044C \u0441\u043E\u0445\u0440\u0430\u043D\u0435\u043D\u0438\u0435") }
}
