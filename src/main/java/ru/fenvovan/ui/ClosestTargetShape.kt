package ru.fenvovan.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/**
 * Hit area that keeps only the part of the cell that is closer to the cell's centre than to
 * any neighbour.
 *
 * The cell's axis-aligned rectangle is clipped (Sutherland-Hodgman), one half-plane per
 * neighbour offset, keeping the cell's own side of the perpendicular bisector against it:
 *   {x : ||x|| <= ||x - other||}  ==  { other·x <= ||other||^2 / 2 }
 *
 * Neighbour offsets are given in dp relative to the cell's centre and converted to px here.
 */
internal class ClosestTargetShape(
    private val neighbourOffsetsDp: List<Offset>,
) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val halfWidth = size.width / 2f
        val halfHeight = size.height / 2f
        val centre = Offset(halfWidth, halfHeight)
        // Corners are relative to the centre, the same frame as the neighbour offsets.
        val rectangle = listOf(
            Offset(-halfWidth, -halfHeight),
            Offset(halfWidth, -halfHeight),
            Offset(halfWidth, halfHeight),
            Offset(-halfWidth, halfHeight),
        )
        var region = rectangle
        for (neighbourDp in neighbourOffsetsDp) {
            val inward = neighbourDp * density.density
            // This holds half the squared length, the bisector threshold; a neighbour at (4, 0) px
            // gives 8, keeping x <= 2.
            val normSq = (inward.x * inward.x + inward.y * inward.y) / 2f
            // A zero or NaN offset has no bisector and is skipped; an empty region stays empty.
            if (!(normSq > 0f) || region.isEmpty()) continue
            val clipped = ArrayList<Offset>()
            var previous = region.last()
            var previousSide = sideOf(inward, normSq, previous)
            for (vertex in region) {
                val side = sideOf(inward, normSq, vertex)
                // The edge crosses the bisector, so its intersection is added; the sides differ,
                // so the denominator is never zero.
                if (previousSide <= 0f != side <= 0f) {
                    val fraction = previousSide / (previousSide - side)
                    clipped += previous + (vertex - previous) * fraction
                }
                // Vertices exactly on the bisector are kept.
                if (side <= 0f) clipped += vertex
                previous = vertex
                previousSide = side
            }
            region = clipped
        }
        return Outline.Generic(
            Path().apply {
                region.forEachIndexed { i, vertex ->
                    val p = vertex + centre
                    if (i == 0) moveTo(p.x, p.y) else lineTo(p.x, p.y)
                }
                close()
            },
        )
    }

    /**
     * Zero or negative means the point lies on the cell's own side.
     */
    private fun sideOf(inward: Offset, normSq: Float, point: Offset): Float =
        inward.x * point.x + inward.y * point.y - normSq
}
