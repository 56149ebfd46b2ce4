/*
 * Draws an interactive comparison of the TN-S, TN-C-S and TT earthing arrangements, with
 * explanatory text and a diagram. EarthingSystemsDemo keeps two saved states: the chosen system
 * string and whether the fault overlay is shown. It passes both to EarthingDrawing, which draws a
 * single-phase source and an enclosed load on a Canvas and lays text labels over it. All
 * coordinates in the drawing are fractions of the box, so the diagram stretches with the width at
 * a fixed 260 dp height. The text, the drawing and the accessibility label all branch on the same
 * string literals, and most of those branches treat any value other than "TN-S" or "TN-C-S" as TT.
 */
package ru.fenvovan.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun EarthingSystemsDemo() {
    // The value must equal one of the chip labels exactly, because EarthingDrawing compares it
    // against the same literals; rememberSaveable keeps it across configuration changes.
    var selectedSystem by rememberSaveable { mutableStateOf("TN-S") }
    // Stored separately from the system choice, so switching systems while the overlay is shown
    // redraws the fault path for the new system.
    var faultVisible by rememberSaveable { mutableStateOf(false) }
    LearningText("Сравните защитные связи", style = MaterialTheme.typography.titleMedium)
    LearningText(
        "Источник слева, нагрузка в металлическом корпусе справа. Выберите систему и проследите, куда подключён корпус.",
        style = MaterialTheme.typography.bodyMedium,
        linkTerms = true,
    )
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // This list is the only place values for selectedSystem come from, and a chip shows as
        // selected when its label equals the state.
        listOf("TN-S", "TN-C-S", "TT").forEach { system ->
            FilterChip(
                selected = selectedSystem == system,
                onClick = { selectedSystem = system },
                label = { Text(system) },
            )
        }
    }
    // Recomposes whenever either saved state changes, so the picture always matches the text above
    // and below it.
    EarthingDrawing(selectedSystem = selectedSystem, fault = faultVisible)
    LearningText(
        text = when (selectedSystem) {
            "TN-S" -> "N и PE выходят от источника раздельно. N связан с рабочим входом нагрузки, PE — с корпусом."
            "TN-C-S" -> "До точки разделения проводник PEN совмещает рабочую и защитную функции. После разделения N идёт к нагрузке, PE — к корпусу. Дальше по цепи их снова не объединяют."
            else -> "Корпус связан через PE с местным заземлителем. Отдельного защитного проводника от корпуса к нейтрали источника в этой схеме нет. Нейтраль источника тоже заземлена."
        },
        style = MaterialTheme.typography.bodyMedium,
        linkTerms = true,
    )
    // Flips faultVisible; the button is at least 48 dp tall whatever its text.
    OutlinedButton(
        onClick = { faultVisible = !faultVisible },
        shape = RoundedCornerShape(10.dp),
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
    ) {
        Text(if (faultVisible) "Скрыть путь повреждения" else "Показать путь повреждения")
    }
    // The arrow sequences below follow the same order as the red segments EarthingDrawing adds for
    // each system.
    if (faultVisible) {
        LearningText(
            "Красный путь появляется при повреждении изоляции: фазный провод L касается металлического корпуса.",
            style = MaterialTheme.typography.bodyMedium,
            linkTerms = true,
        )
        LearningText(
            text = when (selectedSystem) {
                "TN-S" -> "L → повреждение → корпус → PE → нейтраль источника → источник. Возврат в этом примере идёт по защитному проводнику."
                "TN-C-S" -> "L → повреждение → корпус → PE → точка разделения → PEN → нейтраль источника → источник. Целость PEN относится и к защитному пути."
                else -> "L → повреждение → корпус → PE → местный заземлитель → земля → заземлитель источника → нейтраль источника → источник. Пунктир обозначает путь через землю, а не провод."
            },
            style = MaterialTheme.typography.bodyMedium,
            linkTerms = true,
        )
    }
    LearningText(
        "Показано различие связей в упрощённом однофазном фрагменте. Аппараты защиты, уравнивание потенциалов и дополнительные связи не показаны. Ток и время отключения не рассчитаны: по этому рисунку нельзя признать установку безопасной. Цвет линий различает функции, а не задаёт маркировку жил.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
        linkTerms = true,
    )
}

@Composable
private fun EarthingDrawing(selectedSystem: String, fault: Boolean) {
    // The theme colours follow the active colour scheme, while neutral and protective are fixed
    // ARGB constants that do not change with the theme.
    val wire = MaterialTheme.colorScheme.onSurface
    val accent = MaterialTheme.colorScheme.outline
    val neutral = Color(0xFF2668BA)
    val protective = Color(0xFF1B8058)
    val faultColor = MaterialTheme.colorScheme.error
    val plotBg = MaterialTheme.colorScheme.surfaceContainerLow
    // Becomes the Canvas content description, so it must be edited together with the drawing; the
    // fault sentence is appended to whichever system sentence is chosen.
    val diagramLabel =
        when (selectedSystem) {
            "TN-S" -> "TN-S: нейтраль источника заземлена; N и PE раздельны от источника. PE подключён к корпусу."
            "TN-C-S" -> "TN-C-S: PEN от нейтрали источника разделён в выделенной точке на N к нагрузке и PE к корпусу."
            else -> "TT: N от источника к нагрузке; корпус через PE связан с местным заземлителем. Заземлитель источника показан отдельно; пунктир между ними означает землю."
        } +
            if (fault) {
                " Показан путь повреждения L на корпус с возвратом к источнику."
            } else {
                " Повреждение не показано."
            }
    // BoxWithConstraints exposes maxWidth and maxHeight in dp. The Canvas fills the same box, so a
    // fraction passed to lab and one passed to p point to the same spot.
    BoxWithConstraints(Modifier.fillMaxWidth().height(260.dp).background(plotBg, RoundedCornerShape(10.dp))) {
        val labelWidth = maxWidth
        val labelHeight = maxHeight

        // Puts the text's top-left corner at the given fraction of the box; the plotBg background
        // hides any wire passing behind the text.
        @Composable
        fun lab(
            text: String,
            x: Float,
            y: Float,
        ) {
            LearningText(
                text = text,
                modifier =
                    Modifier
                        .offset(labelWidth * x, labelHeight * y)
                        .background(plotBg)
                        .padding(horizontal = 2.dp),
                style =
                    MaterialTheme.typography.labelSmall.copy(
                        fontSize = 11.sp,
                        lineHeight = 14.sp,
                    ),
            )
        }

        // Turns fractions into pixels; on a 400 × 260 px canvas, p(0.5f, 0.25f) gives Offset(200,
        // 65).
        fun DrawScope.p(
            fx: Float,
            fy: Float,
        ) = Offset(size.width * fx, size.height * fy)

        // Draws one straight segment with round caps, 2.5 dp wide by default or 1.3 dp when thin
        // is set.
        fun DrawScope.line(
            x1: Float,
            y1: Float,
            x2: Float,
            y2: Float,
            color: Color = wire,
            thin: Boolean = false,
            dash: Boolean = false,
        ) = drawLine(
            color,
            p(x1, y1),
            p(x2, y2),
            strokeWidth = (if (thin) 1.3f else 2.5f).dp.toPx(),
            cap = StrokeCap.Round,
            pathEffect =
                if (dash) {
                    // The dash pattern is 5 dp on and 4 dp off, starting at phase 0.
                    PathEffect.dashPathEffect(
                        floatArrayOf(5.dp.toPx(), 4.dp.toPx()),
                        0f,
                    )
                } else {
                    null
                },
        )

        // Points are given as consecutive (x, y) fractions of the canvas size.
        fun DrawScope.route(
            vararg points: Float,
            color: Color = wire,
            dash: Boolean = false,
        ) = drawCircuitWire(
            color = color,
            points = points.toList().chunked(2).map { p(it[0], it[1]) },
            strokeWidth = 2.5.dp.toPx(),
            cornerRadius = 5.dp.toPx(),
            pathEffect =
                if (dash) {
                    // Uses the same dash pattern as line(), so dashed routes and dashed single
                    // segments look alike.
                    PathEffect.dashPathEffect(
                        floatArrayOf(5.dp.toPx(), 4.dp.toPx()),
                        0f,
                    )
                } else {
                    null
                },
        )

        // Earth electrode: vertical lead and three shrinking bars.
        fun DrawScope.ground(
            x: Float,
            color: Color = wire,
        ) {
            // The lead runs from the neutral-node level at 0.53 down to 0.84. The three bars have
            // half-widths 0.045, 0.03 and 0.015 and are spaced 0.025 apart going down.
            line(x, 0.53f, x, 0.84f, color)
            line(x - 0.045f, 0.84f, x + 0.045f, 0.84f, color)
            line(x - 0.03f, 0.865f, x + 0.03f, 0.865f, color)
            line(x - 0.015f, 0.89f, x + 0.015f, 0.89f, color)
        }

        // Later draw calls paint over earlier ones, so the fault overlay is drawn last to sit on
        // top of the normal wiring.
        Canvas(
            modifier =
                Modifier
                    .fillMaxSize()
                    .semantics { contentDescription = diagramLabel },
        ) {
            // Source.
            drawRoundRect(
                color = accent,
                topLeft = p(0.025f, 0.13f),
                size = Size(size.width * 0.225f, size.height * 0.67f),
                style = Stroke(1.dp.toPx()),
            )
            // The radius is a fraction of height and the centre y is 0.38, so the circle spans y
            // 0.325 to 0.435. Those are the ends where the L route and the lower lead attach.
            drawCircle(
                color = if (fault) faultColor else wire,
                radius = size.height * 0.055f,
                center = p(0.12f, 0.38f),
                style = Stroke(2.dp.toPx()),
            )
            // route needs an even number of floats, because an odd count leaves a one-element
            // chunk and it[1] throws. Here L rises from the circle top to 0.23, crosses to x 0.86
            // and drops to 0.27, where the fault path starts.
            route(
                0.12f, 0.325f,
                0.12f, 0.23f,
                0.86f, 0.23f,
                0.86f, 0.27f,
                color = if (fault) faultColor else wire,
            )
            // This lead from the circle bottom to the neutral node turns red with the fault, since
            // it closes the loop in every system.
            line(0.12f, 0.435f, 0.12f, 0.53f, color = if (fault) faultColor else wire)
            // The source electrode is red only in TT, the only case where the return path runs
            // through earth.
            ground(0.12f, if (fault && selectedSystem == "TT") faultColor else wire)
            // Load enclosure.
            drawRoundRect(
                color = accent,
                topLeft = p(0.78f, 0.13f),
                size = Size(size.width * 0.2f, size.height * 0.53f),
                style = Stroke(2.dp.toPx()),
            )
            // This stub carries L into the load symbol, which spans y 0.32 to 0.44; the neutral
            // enters at its bottom edge, 0.44.
            line(0.86f, 0.27f, 0.86f, 0.32f)
            drawRect(color = wire, topLeft = p(0.83f, 0.32f), size = Size(size.width * 0.06f, size.height * 0.12f), style = Stroke(2.dp.toPx()))
            // The enclosure's bottom edge is at 0.13 + 0.53 = 0.66, which is where every PE route
            // attaches, at x 0.82. In TN-C-S the green PEN runs from the source node to x 0.54,
            // and from there N continues in blue while PE drops to 0.75.
            if (selectedSystem == "TN-C-S") {
                line(0.12f, 0.53f, 0.54f, 0.53f, color = protective)
                route(0.54f, 0.53f, 0.86f, 0.53f, 0.86f, 0.44f, color = neutral)
                route(0.54f, 0.53f, 0.54f, 0.75f, 0.82f, 0.75f, 0.82f, 0.66f, color = protective)
                // A larger 5 dp dot marks the split point, unlike the 3 dp node dots.
                drawCircle(protective, 5.dp.toPx(), p(0.54f, 0.53f))
            } else {
                // In TN-S and TT, N runs directly from the source node to the load.
                route(0.12f, 0.53f, 0.86f, 0.53f, 0.86f, 0.44f, color = neutral)
                when (selectedSystem) {
                    "TN-S" -> {
                        // PE leaves the source at y 0.75, apart from N. It joins the source's
                        // vertical lead, which ground() already draws from 0.53 to 0.84.
                        route(0.12f, 0.75f, 0.82f, 0.75f, 0.82f, 0.66f, color = protective)
                        drawCircle(protective, 3.dp.toPx(), p(0.12f, 0.75f))
                    }
                    else -> {
                        // These bars repeat ground()'s geometry centred at x 0.62 but in the
                        // protective colour. Calling ground() here would also draw a lead from
                        // 0.53 down through the drawing.
                        route(0.82f, 0.66f, 0.82f, 0.75f, 0.62f, 0.75f, 0.62f, 0.84f, color = protective)
                        line(0.575f, 0.84f, 0.665f, 0.84f, color = protective)
                        line(0.59f, 0.865f, 0.65f, 0.865f, color = protective)
                        line(0.605f, 0.89f, 0.635f, 0.89f, color = protective)
                        // Dashed line: earth between the local electrode and the source electrode.
                        line(0.12f, 0.93f, 0.62f, 0.93f, color = accent, dash = true)
                    }
                }
            }
            // The neutral-node dot is drawn after every branch so it sits on top of the wires
            // meeting at (0.12, 0.53).
            drawCircle(neutral, 3.dp.toPx(), p(0.12f, 0.53f))
            if (fault) {
                // The zigzag starts at the end of L at (0.86, 0.27) and reaches the right wall at
                // x 0.98 (0.78 + 0.2). It then runs down to the bottom edge at 0.66 and along to
                // the PE attachment at x 0.82.
                val path =
                    Path().apply {
                        moveTo(size.width * 0.86f, size.height * 0.27f)
                        lineTo(size.width * 0.90f, size.height * 0.30f)
                        lineTo(size.width * 0.88f, size.height * 0.33f)
                        lineTo(size.width * 0.98f, size.height * 0.36f)
                        lineTo(size.width * 0.98f, size.height * 0.66f)
                        lineTo(size.width * 0.82f, size.height * 0.66f)
                    }
                drawPath(
                    path,
                    faultColor,
                    style =
                        Stroke(
                            3.dp.toPx(),
                            cap = StrokeCap.Round,
                            join = StrokeJoin.Round,
                        ),
                )
                // Return path of the fault current back to the source.
                when (selectedSystem) {
                    "TN-S" -> {
                        // The return retraces PE to the source and then climbs the source lead to
                        // the neutral node, matching the TN-S arrow text.
                        route(0.82f, 0.66f, 0.82f, 0.75f, 0.12f, 0.75f, color = faultColor)
                        line(0.12f, 0.75f, 0.12f, 0.53f, color = faultColor)
                    }
                    "TN-C-S" -> {
                        // In TN-C-S the return goes along PE to the split and then back along PEN
                        // to the node.
                        route(0.82f, 0.66f, 0.82f, 0.75f, 0.54f, 0.75f, 0.54f, 0.53f, color = faultColor)
                        line(0.54f, 0.53f, 0.12f, 0.53f, color = faultColor)
                    }
                    else -> {
                        // In TT the return goes down to the local electrode and then, dashed,
                        // through earth to the source electrode's bottom at 0.84. The red
                        // electrode and lead drawn earlier complete the loop up to the source.
                        route(0.82f, 0.66f, 0.82f, 0.75f, 0.62f, 0.75f, 0.62f, 0.84f, color = faultColor)
                        route(
                            0.62f, 0.84f,
                            0.62f, 0.93f,
                            0.12f, 0.93f,
                            0.12f, 0.84f,
                            color = faultColor,
                            dash = true,
                        )
                    }
                }
            }
        }
        // Labels are composed after the Canvas so they draw over it, and their positions share the
        // Canvas fractions.
        lab("Источник", 0.01f, 0.02f)
        lab("Нагрузка\nв корпусе", 0.73f, 0.01f)
        lab("~", 0.09f, 0.345f)
        lab("L", 0.52f, 0.15f)
        // PEN is labelled left of the split and N to its right, and the split caption sits above
        // the node at x 0.54.
        if (selectedSystem == "TN-C-S") {
            lab("PEN", 0.32f, 0.55f)
            lab("N", 0.66f, 0.55f)
            lab("Разделение", 0.39f, 0.39f)
        } else {
            lab("N", 0.52f, 0.55f)
        }
        // In TT the PE label moves right to x 0.68.
        lab("PE", if (selectedSystem == "TT") 0.68f else 0.63f, 0.76f)
        // The earth label appears only in TT, the only system that draws the dashed earth line.
        if (selectedSystem == "TT") lab("Земля", 0.30f, 0.86f)
    }
}
