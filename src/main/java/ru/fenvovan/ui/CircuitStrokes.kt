/*
 * Strokes a wire through the points as one path with round caps and joins, optionally dashed. Each
 * interior point becomes either a sharp vertex or a quadratic curve that runs from just before the
 * corner to just after it, with the corner as its control point.
 */
package ru.fenvovan.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.abs

/** Draws a polyline wire through [points], rounding interior corners by up to [cornerRadius]. */
fun DrawScope.drawCircuitWire(
    color: Color,
    points: List<Offset>,
    strokeWidth: Float,
    cornerRadius: Float = 0f,
    pathEffect: PathEffect? = null,
) {
    if (points.size < 2) return
    val path = Path().apply {
        moveTo(points.first().x, points.first().y)
        // Only interior points are treated as corners, so the first and last points stay exact
        // endpoints.
        for (index in 1 until points.lastIndex) {
            val previous = points[index - 1]
            val corner = points[index]
            val next = points[index + 1]
            val incoming = corner - previous
            val outgoing = next - corner
            val inLength = incoming.getDistance()
            val outLength = outgoing.getDistance()
            val cross = incoming.x * outgoing.y - incoming.y * outgoing.x
            // A zero radius, a near-zero segment or a near-straight turn (cross product below
            // 0.01) falls back to a sharp vertex.
            if (cornerRadius <= 0f || inLength < 0.01f || outLength < 0.01f || abs(cross) < 0.01f) {
                lineTo(corner.x, corner.y)
                continue
            }
            // The radius is capped at half of each segment so corners sharing a segment never
            // overlap; for example, radius 10 on a 12-long segment gives 6.
            val r = minOf(cornerRadius, inLength / 2f, outLength / 2f)
            val approach = corner - incoming * (r / inLength)
            val leave = corner + outgoing * (r / outLength)
            lineTo(approach.x, approach.y)
            quadraticBezierTo(corner.x, corner.y, leave.x, leave.y)
        }
        lineTo(points.last().x, points.last().y)
    }
    drawPath(
        path = path,
        color = color,
        style = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round, pathEffect = pathEffect),
    )
}
