package ru.fenvovan.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Each property builds its lambda once and shares it across all callers, so fixed button texts and
 * labels reuse the same instance on every recomposition. Each key must stay unique within this
 * object.
 */
internal object CircuitEditorsLabels {

    internal val rotateLabel: @Composable RowScope.() -> Unit = rowContentInstance(
        -1131565857,
    ) {
        Text("Повернуть 90°")
    }

    internal val deletePartLabel: @Composable RowScope.() -> Unit = rowContentInstance(
        367222890,
    ) {
        Text("Удалить деталь")
    }

    internal val applyLabel: @Composable RowScope.() -> Unit = rowContentInstance(
        1352509005,
    ) {
        Text("Применить")
    }

    internal val relayGroupLabel: @Composable () -> Unit = contentInstance(
        765442962,
    ) {
        LearningText("Обозначение группы реле")
    }

    internal val linkLabel: @Composable RowScope.() -> Unit = rowContentInstance(
        1337358965,
    ) {
        Text("Связать")
    }

    internal val autoRouteLabel: @Composable RowScope.() -> Unit = rowContentInstance(
        -217425360,
    ) {
        Text("Проложить автоматически")
    }

    internal val deleteWireLabel: @Composable RowScope.() -> Unit = rowContentInstance(
        -98848197,
    ) {
        Text("Удалить провод")
    }

    internal val routePointsLabel: @Composable () -> Unit = contentInstance(
        1811591667,
    ) {
        LearningText("Точки маршрута")
    }

    internal val applyRouteLabel: @Composable RowScope.() -> Unit = rowContentInstance(
        -159732279,
    ) {
        Text("Применить путь")
    }

    internal val decreaseGlyph: @Composable () -> Unit = contentInstance(
        1658890147,
    ) {
        // This is the minus sign character, not an ASCII hyphen.
        Text("−")
    }

    internal val increaseGlyph: @Composable () -> Unit = contentInstance(
        -916612468,
    ) {
        Text("+")
    }
}

// Button content is already a composable lambda instance: wrapped in another, its receiver would not
// reach it (the wrapper's cast to a three-argument function fails at run time).
private fun rowContentInstance(
    key: Int,
    content: @Composable RowScope.() -> Unit,
): @Composable RowScope.() -> Unit = content

// Registers plain content as an untracked composable lambda under a fixed key.
@Suppress("UNCHECKED_CAST")
private fun contentInstance(
    key: Int,
    content: @Composable () -> Unit,
): @Composable () -> Unit =
    composableLambdaInstance(key, false, content) as @Composable () -> Unit
