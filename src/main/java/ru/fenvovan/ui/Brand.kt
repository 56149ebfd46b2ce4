/*
 * Draws the brand mark: a rounded square holding a white outline shape, a white three-stroke glyph
 * and a yellow dot, all laid out in a 108-unit design square that is scaled to fit the canvas's
 * smaller side.
 */
package ru.fenvovan.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.dp

const val APP_NAME = "ЭлектроНавык"

@Composable
fun BrandMark(modifier: Modifier = Modifier) {
    // Paths and strokes are remembered so that recomposition reuses them instead of rebuilding
    // them.
    val shell = remember { Path().apply {
        moveTo(31f, 45f)
        lineTo(54f, 25f)
        lineTo(77f, 45f)
        lineTo(77f, 72f)
        lineTo(31f, 72f)
        close()
    } }
    val resistor = remember { Path().apply {
        moveTo(44f, 44f)
        lineTo(64f, 44f)
        moveTo(44f, 44f)
        lineTo(44f, 62f)
        lineTo(64f, 62f)
        moveTo(44f, 53f)
        lineTo(63f, 53f)
    } }
    val shellStroke = remember { Stroke(width = 7f, cap = StrokeCap.Round, join = StrokeJoin.Round) }
    val resistorStroke = remember { Stroke(width = 5.5f, cap = StrokeCap.Round, join = StrokeJoin.Round) }
    // For a 120×96 px canvas, minDimension is 96, so the design square is shifted 12 px right and
    // scaled by 96/108 ≈ 0.89.
    Canvas(modifier.size(48.dp)) {
        val minDimension = size.minDimension
        val ratio = minDimension / 108f
        withTransform({
            translate(left = (size.width - minDimension) / 2f, top = (size.height - minDimension) / 2f)
            scale(ratio, ratio, pivot = Offset.Zero)
        }) {
            drawRoundRect(blue, size = Size(108f, 108f), cornerRadius = CornerRadius(24f, 24f))
            // Enlarges the glyph 1.32 times about the design centre, so (31, 45) lands near (23.6,
            // 42.1), while the background square keeps its size.
            withTransform({ scale(1.32f, 1.32f, pivot = Offset(54f, 54f)) }) {
                drawPath(shell, Color.White, style = shellStroke)
                drawPath(resistor, Color.White, style = resistorStroke)
                // The dot sits at (63, 53), the end point of the middle stroke.
                drawCircle(Color(0xFFFFD675), 4.4f, Offset(63f, 53f))
            }
        }
    }
}
