/*
 * Draws a vertical three-dot menu icon in the given tint on a 20 dp canvas.
 */
package ru.fenvovan.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun ProjectMenuIcon(
    tint: Color,
) {
    Canvas(Modifier.size(20.dp)) {
        // The dots sit at 20%, 50% and 80% of the height (0.20 + index × 0.30) and are centred
        // horizontally.
        repeat(3) { index ->
            drawCircle(
                color = tint,
                radius = 1.8.dp.toPx(),
                center = Offset(size.width / 2f, size.height * (0.20f + index * 0.30f)),
            )
        }
    }
}
