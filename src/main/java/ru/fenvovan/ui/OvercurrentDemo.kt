/*
 * Builds an interactive teaching card that contrasts a normal load, an overload and a short
 * circuit on a circuit whose breaker and cable are both set at 16 A. OvercurrentDemo holds two
 * saved values: the selected mode (0, 1 or 2) and whether the breaker is shown open. Every
 * caption, container color and the drawing are derived from these two values on each
 * recomposition. OvercurrentDrawing paints the circuit on a Canvas using the private
 * drawLineSegment and drawArrow helpers. It then overlays text with OvercurrentLabel, placed in dp
 * from the same width fractions that the Canvas uses in pixels.
 */
package ru.fenvovan.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Screen-level composable: mode selects the scenario, breakerOpen toggles between current flowing
 * and the breaker tripped. Both use rememberSaveable, so they survive configuration changes.
 * Selecting any mode closes the breaker, and the toggle button exists only when mode is not 0.
 * Together these keep breakerOpen false whenever mode is 0.
 */
@Composable
fun OvercurrentDemo(modifier: Modifier = Modifier) {
    // 0: норма, 1: перегрузка, 2: короткое замыкание
    var mode by rememberSaveable { mutableStateOf(0) }
    // True only after the user presses the toggle in mode 1 or 2. Every text branch below tests
    // breakerOpen before mode for this reason.
    var breakerOpen by rememberSaveable { mutableStateOf(false) }
    // Indexes 0..2 match the mode values, and the chip builder reads labels[index], so this list
    // and the mode numbering must stay in the same order.
    val labels = listOf("Норма", "Перегрузка", "Короткое замыкание")

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Две причины большого тока", style = MaterialTheme.typography.titleMedium)

        // maxWidth from BoxWithConstraints picks one of three chip layouts. For example, 300dp
        // falls in the middle branch (two chips, then one), and 200dp falls in the stacked branch.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // выбор режима сбрасывает разрыв автоматом
            @Composable
            fun choice(index: Int, choiceModifier: Modifier) {
                // A 48dp minimum height keeps each chip a comfortable touch target even when its
                // label is short. Clicking also resets breakerOpen so the new scenario starts with
                // current flowing.
                FilterChip(
                    selected = mode == index,
                    onClick = {
                        mode = index
                        breakerOpen = false
                    },
                    label = { Text(labels[index], style = MaterialTheme.typography.labelLarge) },
                    modifier = choiceModifier.heightIn(min = 48.dp),
                    shape = RoundedCornerShape(10.dp),
                )
            }

            when {
                // широкий экран: все три режима в один ряд
                maxWidth >= 520.dp -> {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Weight 1f splits the row into three equal widths regardless of label
                        // length, so the long third label may wrap inside its chip.
                        labels.indices.forEach { index ->
                            choice(index, Modifier.weight(1f))
                        }
                    }
                }
                // средний экран: два режима в верхней строке, третий под ними
                maxWidth >= 250.dp -> {
                    Column(
                        Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Modes 0 and 1 share the top row at equal weights. Mode 2 has the
                            // longest label and gets a full-width row of its own below them.
                            choice(0, Modifier.weight(1f))
                            choice(1, Modifier.weight(1f))
                        }
                        choice(2, Modifier.fillMaxWidth())
                    }
                }
                // очень узкий экран: все три в столбик, кнопка на всю ширину
                else -> {
                    Column(
                        Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The narrowest layout stacks all three chips, each filling the width.
                        labels.indices.forEach { index ->
                            choice(index, Modifier.fillMaxWidth())
                        }
                    }
                }
            }
        }

        Surface(
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surfaceContainerLow,
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The drawing receives only the two state values and keeps no state of its own.
                OvercurrentDrawing(mode, breakerOpen)
                LearningText(
                    text = when {
                        // The breakerOpen branch comes first, so this text covers both tripped
                        // modes. It never appears in mode 0, where breakerOpen cannot be true.
                        breakerOpen -> "Автомат разомкнут: тока нет. Цифры обозначают приборы. L — фаза, N — нейтраль."
                        mode == 0 -> "1 — прибор. L — фаза, N — нейтраль. Стрелки показывают полный путь тока."
                        // Mode 1 is the only mode with two loads, matching the two load positions
                        // used in the drawing.
                        mode == 1 -> "Приборы 1 и 2 потребляют по 10 А. Показан путь до отключения. L — фаза, N — нейтраль."
                        else -> "1 — прибор. Показан путь через повреждение до отключения. L — фаза, N — нейтраль."
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp),
                    linkTerms = true,
                )
            }
        }

        Text(
            "Для примера кабель и автомат рассчитаны на 16 А. Настоящий кабель подбирают с учётом сечения и условий прокладки. " +
                "Стрелки показывают путь: направление переменного тока меняется.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // The status card uses the neutral secondaryContainer for normal operation or after
        // tripping, and errorContainer while overload or short-circuit current is shown as
        // flowing.
        Surface(
            shape = RoundedCornerShape(10.dp),
            color = if (mode == 0 || breakerOpen) {
                MaterialTheme.colorScheme.secondaryContainer
            } else {
                MaterialTheme.colorScheme.errorContainer
            },
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    when {
                        // Same priority as the caption above: open breaker first, then mode.
                        breakerOpen -> "Ток отключён, неисправность осталась"
                        mode == 0 -> "10 А через кабель и автомат"
                        // The 20 A total is the sum of the two 10 A branches and is compared
                        // against the 16 A rating stated in the texts.
                        mode == 1 -> "10 А + 10 А = 20 А через общий кабель"
                        else -> "Новый путь обходит нагрузку"
                    },
                    style = MaterialTheme.typography.titleSmall,
                )
                LearningText(
                    text = when {
                        // Opened overload gets its own message because the loads stay connected
                        // and reclosing would bring the overload back. Any other open case here is
                        // mode 2.
                        breakerOpen && mode == 1 ->
                            "Оба прибора всё ещё подключены. Повторное включение с той же нагрузкой вернёт перегрузку; нужно устранить её причину."
                        breakerOpen ->
                            "Соединение между L и N осталось. Устранение повреждения и проверка цепи нужны до повторного включения."
                        mode == 0 ->
                            "Один исправный прибор потребляет 10 А. Это меньше заданных 16 А для кабеля и автомата: по этим данным перегрузки нет."
                        mode == 1 ->
                            "Приборы 1 и 2 исправны и включены параллельно. Каждый потребляет 10 А, а общий кабель несёт 20 А — больше допустимых 16 А. Ток по-прежнему идёт через нагрузки."
                        else ->
                            "В отмеченном месте рабочие проводники L и N соединились напрямую. Возник путь малого сопротивления в обход прибора. Величина тока зависит от источника и всего пути повреждения; здесь она не рассчитана."
                    },
                    style = MaterialTheme.typography.bodyMedium,
                    linkTerms = true,
                )
            }
        }

        // The toggle and its note exist only for the two fault modes. Mode 0 has nothing to trip,
        // which keeps breakerOpen false there.
        if (mode != 0) {
            // Flips breakerOpen in place. Pressing twice returns to the pre-trip view without
            // changing mode.
            OutlinedButton(
                onClick = { breakerOpen = !breakerOpen },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                shape = RoundedCornerShape(10.dp),
            ) {
                Text(
                    when {
                        breakerOpen -> "Показать ток до отключения"
                        else -> "Показать разрыв автоматом"
                    },
                    textAlign = TextAlign.Center,
                )
            }
            // The note switches between trip-timing context (breaker closed) and a warning about
            // parts before the breaker staying live (breaker open).
            LearningText(
                text = if (breakerOpen) {
                    "Время отключения здесь не рассчитывается. Источник и провода перед автоматом остаются под напряжением — касаться их опасно."
                } else {
                    "Автомат отключает перегрузку с задержкой. Когда именно он сработает, определяет времятоковая характеристика — зависимость времени отключения от тока."
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                linkTerms = true,
            )
        }

        // Static explanation, independent of mode, reusing the 20 A overload figure against the 16
        // A cable rating.
        Text("Почему нельзя просто поставить 25 А?", style = MaterialTheme.typography.titleSmall)
        LearningText(
            "Ток останется 20 А, а кабель рассчитан только на 16 А. Автомат 25 А позволит кабелю перегреваться. " +
                "Защиту подбирают под нагрузку и кабель; также проверяют, успеет ли автомат отключить повреждение " +
                "и выдержит ли ожидаемый ток короткого замыкания.",
            style = MaterialTheme.typography.bodyMedium,
            linkTerms = true,
        )
        // Fixed disclaimer shown in every mode.
        Text(
            "Это поясняющий рисунок, а не готовая схема монтажа. Защитные соединения, нагрев и дуга не показаны. " +
                "Для выбора настоящего автомата нужны данные всей цепи.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Draws the schematic into a fixed 284dp-high box. Canvas shapes use pixel coordinates, where x
 * comes from fractions of size.width and y is fixed in dp. Text labels are then laid over the
 * Canvas in dp from the same fractions of maxWidth, so both layers line up at any width.
 */
@Composable
private fun OvercurrentDrawing(mode: Int, breakerOpen: Boolean) {
    val outline = MaterialTheme.colorScheme.onSurface
    val wire = MaterialTheme.colorScheme.outline
    val background = MaterialTheme.colorScheme.surfaceContainerLow
    val panel = MaterialTheme.colorScheme.surface
    // Accent is primary for the normal mode and error for both fault modes. It colors the live
    // path, the arrows and the source ring.
    val accent = if (mode == 0) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
    val faultColor = MaterialTheme.colorScheme.error
    // When the breaker is open, every wire drawn with wireColor falls back to the neutral outline
    // color, so the whole circuit reads as de-energised.
    val wireColor = if (breakerOpen) wire else accent
    val overload = mode == 1
    val shortCircuit = mode == 2
    // Screen readers receive this text instead of the shapes. Its branch order mirrors the visual
    // cases: open with two loads, open with the fault, overload, short circuit, normal.
    val visualDescription = when {
        breakerOpen && overload -> "Автомат разомкнут. Две нагрузки по 10 ампер остаются подключены, но замкнутого пути тока нет."
        breakerOpen -> "Автомат разомкнут. Замыкание L и N остаётся видимым, но цепь тока прервана."
        overload -> "Источник через автомат и общий кабель питает две параллельные исправные нагрузки. По 10 ампер в каждой ветви; 20 ампер в общем кабеле с допустимым током 16 ампер."
        shortCircuit -> "От источника через автомат и кабель ток проходит по повреждению между L и N, минуя нагрузку, и возвращается к источнику. Ток короткого замыкания не рассчитан."
        else -> "Замкнутый путь: источник, автомат 16 ампер, кабель с допустимым током 16 ампер, нагрузка 10 ампер, обратный проводник к источнику."
    }

    // The box width equals the Canvas width, so maxWidth in dp and size.width in pixels describe
    // the same span.
    BoxWithConstraints(
        Modifier.fillMaxWidth().height(284.dp)
            .background(background, RoundedCornerShape(8.dp)),
    ) {
        Canvas(
            Modifier.fillMaxSize().semantics {
                contentDescription = visualDescription
            },
        ) {
            // Source column at 10% of the width, breaker centre at 34%. For example, a 360dp-wide
            // box puts the source at 36dp and the breaker at 122.4dp.
            val left = size.width * 0.10f
            val breaker = size.width * 0.34f
            // The breaker terminals sit 16dp either side of the centre, inside the 42dp-wide body
            // drawn later.
            val breakerLeft = breaker - 16.dp.toPx()
            val breakerRight = breaker + 16.dp.toPx()
            val top = 70.dp.toPx()
            // Top is the L conductor row and bottom is the N return row. Loads span 132..180dp
            // between them, and the source circle spans 128..166dp.
            val bottom = 239.dp.toPx()
            val sourceY = 147.dp.toPx()
            val sourceRadius = 19.dp.toPx()
            val sourceTopY = sourceY - sourceRadius
            val sourceBottomY = sourceY + sourceRadius
            // Load x positions: two loads at 65% and 88% for overload, otherwise one at 84%. The
            // cable and fault column sits at 58%.
            val loads = if (overload) listOf(size.width * 0.65f, size.width * 0.88f) else listOf(size.width * 0.84f)
            val cable = size.width * 0.58f
            val lastLoad = loads.last()
            // In a short circuit the live path turns back at the fault column instead of reaching
            // the load, so both the top run and the return stop at the cable position.
            val cableReturn = if (shortCircuit) cable else lastLoad
            // Joins two to four points with wireColor. Optional middle and finish points are
            // skipped by listOfNotNull when null.
            fun trace(start: Offset, elbow: Offset, middle: Offset? = null, finish: Offset? = null) {
                drawCircuitWire(
                    wireColor,
                    listOfNotNull(start, elbow, middle, finish),
                    3.dp.toPx(),
                    6.dp.toPx(),
                )
            }

            // The source-to-breaker feed is common to all modes. It runs up from the source's top
            // edge, then right to the breaker's left terminal.
            trace(Offset(left, sourceTopY), Offset(left, top), Offset(breakerLeft, top))
            if (mode == 0) {
                // Mode 0 routes the path through the single load. It drops to the load top at
                // 132dp, leaves from the load bottom at 180dp, and returns along N to the source's
                // lower edge.
                trace(Offset(breakerRight, top), Offset(lastLoad, top), Offset(lastLoad, 132.dp.toPx()))
                trace(Offset(lastLoad, 180.dp.toPx()), Offset(lastLoad, bottom), Offset(left, bottom), Offset(left, sourceBottomY))
            } else {
                // In fault modes the top run is one straight segment, because the drops into the
                // loads or the fault are drawn separately below.
                drawLineSegment(Offset(breakerRight, top), Offset(cableReturn, top), wireColor)
                trace(Offset(cableReturn, bottom), Offset(left, bottom), Offset(left, sourceBottomY))
            }
            // The panel fill goes under the ring so the source reads as a filled disc. The ring
            // keeps the accent color unless the breaker is open.
            drawCircle(panel, sourceRadius, Offset(left, sourceY))
            drawCircle(
                if (breakerOpen) outline else accent,
                sourceRadius,
                Offset(left, sourceY),
                style = Stroke(2.5.dp.toPx()),
            )
            // The breaker body is 42 by 46dp with its top 23dp above the wire, so it is vertically
            // centred on the L row.
            val breakerWidth = 42.dp.toPx()
            val breakerHeight = 46.dp.toPx()
            val breakerTop = top - 23.dp.toPx()
            // The panel fill covers the wire ends that run into the body up to the terminals.
            // Short stubs are redrawn right after so the wire still meets the body edge.
            drawRoundRect(
                panel,
                Offset(breaker - 21.dp.toPx(), breakerTop),
                androidx.compose.ui.geometry.Size(breakerWidth, breakerHeight),
                androidx.compose.ui.geometry.CornerRadius(6.dp.toPx()),
            )
            drawRoundRect(
                wire,
                Offset(breaker - 21.dp.toPx(), breakerTop),
                androidx.compose.ui.geometry.Size(breakerWidth, breakerHeight),
                androidx.compose.ui.geometry.CornerRadius(6.dp.toPx()),
                style = Stroke(1.5.dp.toPx()),
            )
            // Stubs from the body edge (±21dp) to the terminals (±16dp), drawn after the fill so
            // they stay visible.
            drawLineSegment(Offset(breaker - 21.dp.toPx(), top), Offset(breakerLeft, top), wireColor)
            drawLineSegment(Offset(breakerRight, top), Offset(breaker + 21.dp.toPx(), top), wireColor)
            drawCircle(wireColor, 3.dp.toPx(), Offset(breakerLeft, top))
            drawCircle(wireColor, 3.dp.toPx(), Offset(breakerRight, top))
            // Lever between the terminals. When open, its right end is lifted 16dp, breaking the
            // drawn contact.
            drawLineSegment(
                Offset(breakerLeft, top),
                Offset(breakerRight, if (breakerOpen) top - 16.dp.toPx() else top),
                wireColor,
            )

            // при перегрузке подсвечен общий кабель до последнего прибора и обратно
            if (overload && !breakerOpen) {
                // Translucent 11dp bands highlight the shared cable runs out to the last load on
                // both the L and N rows. They are drawn only while the overload current is shown.
                drawLineSegment(Offset(breakerRight + 7.dp.toPx(), top), Offset(lastLoad, top), accent.copy(alpha = 0.18f), 11.dp)
                drawLineSegment(Offset(left + 8.dp.toPx(), bottom), Offset(lastLoad, bottom), accent.copy(alpha = 0.18f), 11.dp)
            }
            if (shortCircuit) {
                // In a short circuit the load is still drawn as connected, but with thinner
                // neutral wires from the fault column, to show it carries no current.
                drawCircuitWire(wire, listOf(Offset(cable, top), Offset(lastLoad, top), Offset(lastLoad, 132.dp.toPx())), 2.dp.toPx(), 6.dp.toPx())
                drawCircuitWire(wire, listOf(Offset(lastLoad, 180.dp.toPx()), Offset(lastLoad, bottom), Offset(cable, bottom)), 2.dp.toPx(), 6.dp.toPx())
                // зигзаг отмечает место замыкания L и N
                drawLineSegment(Offset(cable, top), Offset(cable, 120.dp.toPx()), wireColor)
                // Zigzag from 120dp to 174dp, alternating 6dp either side of the cable line and
                // centred on 147dp, the middle of the load span.
                drawPath(
                    Path().apply {
                        moveTo(cable, 120.dp.toPx())
                        lineTo(cable - 6.dp.toPx(), 130.dp.toPx())
                        lineTo(cable + 6.dp.toPx(), 141.dp.toPx())
                        lineTo(cable - 6.dp.toPx(), 152.dp.toPx())
                        lineTo(cable + 6.dp.toPx(), 163.dp.toPx())
                        lineTo(cable, 174.dp.toPx())
                    },
                    faultColor,
                    style = Stroke(4.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
                )
                // A faint disc and its outline, radius 31dp around the zigzag centre, mark the
                // fault location.
                drawCircle(faultColor.copy(alpha = 0.13f), 31.dp.toPx(), Offset(cable, 147.dp.toPx()))
                drawCircle(faultColor, 31.dp.toPx(), Offset(cable, 147.dp.toPx()), style = Stroke(1.5.dp.toPx()))
                drawLineSegment(Offset(cable, 174.dp.toPx()), Offset(cable, bottom), wireColor)
                drawCircle(wireColor, 4.dp.toPx(), Offset(cable, top))
                drawCircle(wireColor, 4.dp.toPx(), Offset(cable, bottom))
                // The downward arrow on the fault shows current passing from L through the fault
                // to N. drawArrow skips it when the breaker is open.
                drawArrow(breakerOpen, accent, Offset(cable, 185.dp.toPx()), Offset(cable, 210.dp.toPx()))
            }

            // приборы: один в норме и при замыкании, два при перегрузке
            loads.forEach { loadX ->
                val loadColor = if (!shortCircuit && !breakerOpen) wireColor else wire
                // Only the overload mode draws per-load drops from the top row, because the other
                // modes route into the single load with trace calls above.
                if (overload) {
                    drawLineSegment(Offset(loadX, top), Offset(loadX, 132.dp.toPx()), loadColor)
                    drawLineSegment(Offset(loadX, 180.dp.toPx()), Offset(loadX, bottom), loadColor)
                }
                val loadWidth = 28.dp.toPx()
                val loadHeight = 48.dp.toPx()
                // The 28 by 48dp load box is centred on loadX and spans 132..180dp. The fill
                // covers any wire behind it before the outline is drawn.
                drawRoundRect(
                    panel,
                    Offset(loadX - 14.dp.toPx(), 132.dp.toPx()),
                    androidx.compose.ui.geometry.Size(loadWidth, loadHeight),
                    androidx.compose.ui.geometry.CornerRadius(3.dp.toPx()),
                )
                drawRoundRect(
                    loadColor,
                    Offset(loadX - 14.dp.toPx(), 132.dp.toPx()),
                    androidx.compose.ui.geometry.Size(loadWidth, loadHeight),
                    androidx.compose.ui.geometry.CornerRadius(3.dp.toPx()),
                    style = Stroke(2.5.dp.toPx()),
                )
                // Junction dots mark where each parallel load branches off the shared L and N
                // rows.
                if (overload) {
                    drawCircle(loadColor, 4.dp.toPx(), Offset(loadX, top))
                    drawCircle(loadColor, 4.dp.toPx(), Offset(loadX, bottom))
                }
                // при коротком замыкании ток через нагрузку отсутствует
                if (!shortCircuit) drawArrow(breakerOpen, accent, Offset(loadX, 96.dp.toPx()), Offset(loadX, 118.dp.toPx()))
            }

            // Direction arrows: up the source feed, leftward along the N return, and rightward
            // along the top run ending 8dp before the turn point.
            drawArrow(breakerOpen, accent, Offset(left, 105.dp.toPx()), Offset(left, 82.dp.toPx()))
            drawArrow(breakerOpen, accent, Offset(size.width * 0.56f, bottom), Offset(size.width * 0.40f, bottom))
            drawArrow(breakerOpen, accent, Offset(breakerRight + 7.dp.toPx(), top), Offset(cableReturn - 8.dp.toPx(), top))
        }

        // Label offsets use the same fractions as the Canvas, in dp. For example, with w = 360dp
        // the 230 V label starts at 36 + 23 = 59dp, just right of the source circle edge at 55dp.
        val w = maxWidth
        val left = w * 0.10f
        val breaker = w * 0.34f
        val loadLabels = if (overload) listOf(0.65f, 0.88f) else listOf(0.84f)
        OvercurrentLabel("Источник", 0.dp, 10.dp, w * 0.24f)
        OvercurrentLabel("230 В~", left + 23.dp, 178.dp, 70.dp)
        OvercurrentLabel("~", left - 10.dp, 134.dp, 20.dp, large = true)
        OvercurrentLabel("L", 0.dp, 46.dp, 20.dp)
        OvercurrentLabel("N", 0.dp, 245.dp, 20.dp)
        // The 90dp-wide label starts 45dp left of the breaker centre, so it is centred over the
        // breaker.
        OvercurrentLabel("Автомат\n16 А", breaker - 45.dp, 5.dp, 90.dp)
        OvercurrentLabel("Кабель\nдо 16 А", w * 0.53f, 5.dp, w * 0.43f)
        // The current readout is hidden in a short circuit, where the amount is left uncalculated.
        // It shows 0 A when the breaker is open.
        if (!shortCircuit) OvercurrentLabel(if (breakerOpen) "0 А" else if (overload) "20 А" else "10 А", w * 0.43f, 80.dp, 48.dp)
        // Each 24dp-wide number sits 12dp left of its load's x fraction, centring it on the load
        // box. Numbering starts at 1.
        loadLabels.forEachIndexed { index, x ->
            OvercurrentLabel((index + 1).toString(), w * x - 12.dp, 145.dp, 24.dp, large = true)
        }
        // The fault caption occupies 25% to 46% of the width, left of the fault column at 58%.
        if (shortCircuit) OvercurrentLabel("Место\nКЗ", w * 0.25f, 123.dp, w * 0.21f)
        OvercurrentLabel("Обратный путь к источнику", 48.dp, 252.dp, w - 56.dp)
    }
}

/**
 * Round-capped line with a 3dp default width, converted to pixels in the current density.
 */
private fun DrawScope.drawLineSegment(start: Offset, end: Offset, color: Color, width: Dp = 3.dp) {
    drawLine(color, start, end, width.toPx(), cap = StrokeCap.Round)
}

/**
 * Nothing is drawn while the breaker is open, so the diagram shows no current flow in that state.
 */
private fun DrawScope.drawArrow(breakerOpen: Boolean, color: Color, start: Offset, end: Offset) {
    if (breakerOpen) return
    drawLineSegment(start, end, color, 2.5.dp)
    val dx = end.x - start.x
    val dy = end.y - start.y
    val length = kotlin.math.sqrt(dx * dx + dy * dy)
    // A zero-length arrow has no direction. Returning here avoids dividing by zero below.
    if (length == 0f) return
    // Unit direction vector. Each wing point is found by stepping back wing along it and out head
    // perpendicular to it.
    val ux = dx / length
    val uy = dy / length
    val head = 4.dp.toPx()
    val wing = 7.dp.toPx()
    // For a rightward arrow (ux = 1, uy = 0) the wings land 7dp behind the tip and 4dp above or
    // below it.
    drawLineSegment(end, Offset(end.x - ux * wing + uy * head, end.y - uy * wing - ux * head), color, 2.5.dp)
    drawLineSegment(end, Offset(end.x - ux * wing - uy * head, end.y - uy * wing + ux * head), color, 2.5.dp)
}

/**
 * Places centred text at an absolute dp offset within the drawing box, so labels do not take part
 * in normal layout flow.
 */
@Composable
private fun OvercurrentLabel(
    text: String,
    x: Dp,
    y: Dp,
    width: Dp,
    large: Boolean = false,
) {
    // The font sizes are fixed at 12sp, or 18sp for the large style, and override the theme size.
    // This keeps labels proportionate to the fixed-height drawing.
    Text(
        text,
        Modifier.offset(x, y).width(width),
        textAlign = TextAlign.Center,
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.bodySmall.copy(fontSize = if (large) 18.sp else 12.sp, lineHeight = if (large) 22.sp else 16.sp),
        fontWeight = if (large) FontWeight.SemiBold else FontWeight.Normal,
    )
}
