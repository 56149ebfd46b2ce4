/*
 * Shows the reference screen with two tabs, glossary concepts and catalogue parts, that share one
 * search text. ReferenceScreen sends the query to GlossaryIndex on the first tab and filters
 * ComponentCatalog by label on the second. The other functions turn catalogue data into reference
 * text: a role for each pin, a connection hint for each electrical model, a formatted default
 * value and a title with an explanation for each parameter. ReferenceDrawing shows either a
 * hardware image or a symbol drawn on a 120-unit grid by drawSymbol. symbolPins marks the pins on
 * that grid in the catalogue's pin order.
 */
package ru.fenvovan.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import ru.fenvovan.assessment.AssessmentLanguage
import ru.fenvovan.domain.ComponentCatalog
import ru.fenvovan.domain.ComponentDefinition
import ru.fenvovan.domain.ElectricalModel
import ru.fenvovan.domain.ElectricalModel.*
import ru.fenvovan.domain.ParameterDefinition
import ru.fenvovan.domain.PinDefinition

/** The reference: glossary concepts and the catalogue parts, one search field for both tabs. */
@Composable
fun ReferenceScreen() {
    // Tab 0 is the glossary and tab 1 is the parts list; the index and the query survive
    // recreation.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // Switching tabs keeps the typed text, so a query carries over from one tab to the other.
    var query by rememberSaveable { mutableStateOf("") }
    Column(Modifier.fillMaxSize().safeDrawingPadding()) {
        PrimaryTabRow(selectedTabIndex = tab) {
            Tab(tab == 0, { tab = 0 }, text = AppLabels.termsTab)
            Tab(tab == 1, { tab = 1 }, text = AppLabels.partsTab)
        }
        // The field label follows the current tab; the clear button is present only while the
        // query has text.
        OutlinedTextField(
            query, { query = it },
            Modifier.fillMaxWidth().padding(16.dp, 12.dp),
            label = { Text(if (tab == 0) "Понятие или обозначение" else "Название детали") },
            trailingIcon = if (query.isEmpty()) null else {
                { IconButton({ query = "" }, content = AppLabels.clearReferenceSearchIcon) }
            },
            singleLine = true,
        )
        if (tab == 0) {
            val scroll = rememberScrollState()
            // Keyed on query, so each edit restarts the effect and sends the glossary back to its
            // start.
            LaunchedEffect(query) { scrollToStart(scroll) }
            Column(Modifier.verticalScroll(scroll).padding(16.dp, 0.dp, 16.dp, 16.dp)) { GlossaryIndex(query) }
        } else {
            // The list is rebuilt only when the query changes; a part matches if its label
            // contains the trimmed query, ignoring case.
            val parts = remember(query) { ComponentCatalog.all.filter { referenceName(it).contains(query.trim(), true) } }
            // Keyed on the list, so a new filter result builds a new row renderer with the current
            // parts.
            val card = remember(parts) { ComponentItem(parts) }
            LazyColumn(contentPadding = PaddingValues(16.dp, 0.dp, 16.dp, 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // With no matches this adds a single placeholder item, and items(0) below adds
                // nothing.
                if (parts.isEmpty()) item(content = AppLabels.noPartsFoundItem)
                items(parts.size) { card(this, it) }
            }
        }
    }
}

@Composable
internal fun Panel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Wraps content in a 14dp rounded surface with an outline border and 16dp inner padding.
    Surface(modifier, RoundedCornerShape(14.dp), border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)) {
        Column(Modifier.padding(16.dp), content = content)
    }
}

internal fun referenceName(definition: ComponentDefinition): String = definition.label

/**
 * Looks up the pin's role in two steps: first by pin id, then by model. A null from the first
 * step, from an unknown id or a model check that fails, falls through to the model-based text.
 * Example: pin "A1" on RELAY_NO fails the coil check, returns null and gets the relay-contact
 * text.
 */
internal fun referenceContact(definition: ComponentDefinition, pin: PinDefinition): String {
    val model = definition.electricalModel
    val role = when (pin.id) {
        "+" -> "плюс источника"
        "-" -> "минус источника"
        "L", "Lin" -> if (model == RCD) "вход фазы" else "фаза"
        "N", "Nin" -> if (model == RCD) "вход нейтрали" else "нейтраль"
        "Lout" -> "выход фазы к нагрузке"
        "Nout" -> "выход нейтрали к нагрузке"
        "PE" -> "защитный проводник"
        "C" -> "общий контакт"
        "T1", "NC" -> "соединён с C в исходном положении"
        "T2", "NO" -> "соединяется с C после переключения"
        "COM" -> "общее гнездо для чёрного щупа"
        "V" -> "гнездо для измерения напряжения и сопротивления"
        "A" -> if (model == METER) "гнездо для измерения тока" else null
        "W" -> "ползунок"
        "A1", "A2" -> if (model == COIL || model == DELAY_COIL) "вывод катушки" else null
        "X1", "X2" -> "вывод лампы подсветки"
        else -> null
    } ?: when (model) {
        // Models not listed here get the generic wire-terminal text.
        RELAY_NO, RELAY_NC -> "вывод контакта реле"
        ILLUMINATED_BUTTON -> "вывод кнопки"
        BUSBAR -> "вывод шины"
        POTENTIOMETER -> "край резистивного слоя"
        else -> "вывод для провода"
    }
    // Puts the pin's label in guillemets before the role text.
    return "контакт «${pin.label}» — $role"
}

/**
 * Models without a hint return an empty string.
 */
internal fun referenceConnectionHint(model: ElectricalModel): String = when (model) {
    SOURCE_DC -> "Нагрузку подключают между «+» и «−»; ток идёт от плюса через нагрузку к минусу."
    SOURCE_AC, SOCKET -> "Нагрузку подключают между L и N; PE присоединяют к корпусу прибора."
    RESISTOR, LAMP, HEATER -> "Нагрузку включают между двумя проводами питания, обычно через выключатель."
    SPST, MOMENTARY_NO, MOMENTARY_NC, LATCHED_NC, DPST, SPDT, CROSSOVER ->
        "Контакт ставят в разрыв провода, идущего к нагрузке."
    FUSE, BREAKER -> "Защиту ставят в начало линии, до нагрузки, в разрыв фазы или плюса."
    RCD -> "Фаза и нейтраль проходят через УЗО вместе; PE через него не проходит."
    COIL, DELAY_COIL -> "Катушку питают отдельно от цепей, которые переключают её контакты."
    RELAY_NO, RELAY_NC -> "Контакт реле ставят в разрыв управляемой цепи и связывают с катушкой общей группой."
    METER -> "Напряжение измеряют между COM и V параллельно участку, ток — через COM и A в разрыве цепи."
    else -> ""
}

/**
 * Shows "Ом" in place of "Ω". Defaults of 1e6 and above are divided by a million and given the
 * mega prefix, for example 2.2e6 Ω becomes AssessmentLanguage.number(2.2) followed by "МОм".
 * Values below 1e6 are not scaled.
 */
internal fun referenceValue(value: ParameterDefinition): String {
    val unit = if (value.unit == "Ω") "Ом" else value.unit
    return if (value.default >= 1e6) "${AssessmentLanguage.number(value.default / 1e6)} М$unit"
    else "${AssessmentLanguage.number(value.default)} $unit"
}

/**
 * Maps a parameter key to its title and explanation. For "r" and "delay" the text also depends on
 * the model. An unknown key returns itself as the title with an empty explanation.
 */
internal fun parameterCopy(key: String, model: ElectricalModel): ParameterCopy = when (key) {
    "u" -> ParameterCopy("Напряжение", "Напряжение источника без нагрузки.")
    "rs" -> ParameterCopy("Внутреннее сопротивление", "Снижает напряжение под нагрузкой и ограничивает ток замыкания.")
    "r" -> when (model) {
        COIL, DELAY_COIL -> ParameterCopy("Сопротивление катушки", "Определяет ток катушки при заданном напряжении.")
        LAMP, HEATER, RESISTOR, POTENTIOMETER -> ParameterCopy("Сопротивление", "Определяет ток при заданном напряжении: I = U / R.")
        else -> ParameterCopy("Сопротивление замкнутого контакта", "Малое сопротивление, через которое идёт ток замкнутого контакта.")
    }
    "pnom" -> ParameterCopy("Номинальная мощность", "Мощность при номинальном напряжении; с ней сравнивают расчётную.")
    "pickup" -> ParameterCopy("Напряжение срабатывания", "При этом напряжении катушка переключает свои контакты.")
    "dropout" -> ParameterCopy("Напряжение отпускания", "Ниже этого напряжения катушка возвращает контакты.")
    "delay" -> if (model == RCD) ParameterCopy("Задержка отключения", "Сколько разность токов должна держаться до отключения.")
    else ParameterCopy("Задержка включения", "Через сколько секунд после подачи питания переключаются контакты.")
    "i2t" -> ParameterCopy("Нагрев до срабатывания I²t", "Сколько нагрева от тока выдерживает защита до отключения.")
    "cooling" -> ParameterCopy("Скорость остывания", "Как быстро спадает накопленный нагрев без перегрузки.")
    "rated" -> ParameterCopy("Номинальный ток", "Ток, который автомат проводит долго без отключения.")
    "instant" -> ParameterCopy("Ток быстрого отключения", "При таком токе автомат отключается почти сразу.")
    "instantDelay" -> ParameterCopy("Время быстрого отключения", "Задержка отключения при большом токе.")
    "residual" -> ParameterCopy("Ток утечки для отключения", "Разность токов фазы и нейтрали, при которой УЗО отключается.")
    "rin" -> ParameterCopy("Входное сопротивление", "Сопротивление прибора между COM и V при измерении напряжения.")
    "shunt" -> ParameterCopy("Сопротивление шунта", "Сопротивление прибора между COM и A при измерении тока.")
    "fuse" -> ParameterCopy("Предохранитель входа A", "Ток, при котором сгорает предохранитель токового входа.")
    "lampR" -> ParameterCopy("Сопротивление лампы подсветки", "Определяет ток лампы между X1 и X2.")
    else -> ParameterCopy(key, "")
}

/** The part's schematic symbol ([real] false) or its hardware picture ([real] true), pins labelled. */
@Composable
internal fun ReferenceDrawing(definition: ComponentDefinition, real: Boolean, modifier: Modifier = Modifier) {
    val measurer = rememberTextMeasurer()
    val color = MaterialTheme.colorScheme.onSurface
    val labelStyle = MaterialTheme.typography.labelSmall.copy(color = color)
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // aspectRatio(1f) makes the drawing area square, so a single scale factor fits both axes.
        Box(Modifier.fillMaxWidth().aspectRatio(1f).background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(12.dp))) {
            if (real) HardwareImage(definition.electricalModel, Modifier.fillMaxSize().padding(6.dp), typeId = definition.typeId)
            else Canvas(Modifier.fillMaxSize().padding(6.dp)) {
                // Maps the 120-unit grid onto the canvas. Example: a 240 px canvas gives u = 2,
                // and grid point (112, 60) lands at (224, 120).
                val u = size.minDimension / 120f
                drawSymbol(definition.electricalModel, color, u)
                // zip pairs grid points with catalogue pins in order and stops at the shorter
                // list, so only paired pins get a dot and a label.
                symbolPins(definition.electricalModel).zip(definition.pins) { at, pin ->
                    val point = at * u
                    drawCircle(color, 3.5f * u, point)
                    val text = measurer.measure(pin.label, labelStyle)
                    // Labels for pins right of x = 100 go to the left of the dot so they stay on
                    // the canvas; the rest go to the right. Every label sits just above its dot.
                    val x = if (at.x > 100f) point.x - text.size.width - 3f * u else point.x + 3f * u
                    drawText(text, topLeft = Offset(x, point.y - text.size.height - 2f * u))
                }
            }
        }
        Text(
            if (real) "Как выглядит" else "Обозначение на схеме",
            Modifier.padding(top = 6.dp),
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Four contact points in two rows, at y = 36 and y = 84, with a left and a right end in each row,
 * listed row by row.
 */
private val pairRows = listOf(Offset(8f, 36f), Offset(112f, 36f), Offset(8f, 84f), Offset(112f, 84f))

// Pin points on the symbol's 120×120 grid, in the catalogue's pin order.
private fun symbolPins(model: ElectricalModel): List<Offset> = when (model) {
    // The third point is the bottom-centre lead, where SOURCE_AC draws its earth and SOCKET its
    // lower contact.
    SOURCE_AC, SOCKET -> listOf(Offset(8f, 60f), Offset(112f, 60f), Offset(60f, 112f))
    POTENTIOMETER -> listOf(Offset(8f, 60f), Offset(60f, 112f), Offset(112f, 60f))
    // The common contact is on the left; the two switched contacts are on the right at y = 36 and
    // y = 84, where SPDT draws them.
    SPDT -> listOf(Offset(8f, 60f), Offset(112f, 36f), Offset(112f, 84f))
    METER -> listOf(Offset(30f, 112f), Offset(60f, 112f), Offset(90f, 112f))
    // Same four points as pairRows, reordered by column: left top, left bottom, right top, right
    // bottom.
    CROSSOVER -> listOf(pairRows[0], pairRows[2], pairRows[1], pairRows[3])
    TERMINAL, RCD, DPST, ILLUMINATED_BUTTON -> pairRows
    // Four points along y = 96, under the four droppers drawn for BUSBAR.
    BUSBAR -> listOf(24f, 48f, 72f, 96f).map { Offset(it, 96f) }
    else -> listOf(Offset(8f, 60f), Offset(112f, 60f))
}

/**
 * Helpers take whole grid coordinates and multiply them by u. line reads its arguments as x, y
 * pairs, so line(8, 60, 35, 60) becomes the points (8u, 60u) and (35u, 60u), drawn 2.5u wide by
 * drawCircuitWire.
 */
private fun DrawScope.drawSymbol(model: ElectricalModel, color: Color, u: Float) {
    fun line(vararg c: Int) = drawCircuitWire(color, c.indices.step(2).map { Offset(c[it] * u, c[it + 1] * u) }, 2.5f * u)
    fun ring(x: Int, y: Int, r: Int) = drawCircle(color, r * u, Offset(x * u, y * u), style = Stroke(2.5f * u))
    // Lead from 8 to 35, a box from 35 to 85 between y = 50 and y = 70, and a lead from 85 to 112.
    fun resistor() { line(8, 60, 35, 60); line(35, 50, 85, 50, 85, 70, 35, 70, 35, 50); line(85, 60, 112, 60) }
    // The blade rises 16 units from (40, y) to x = 78 and stops short of the fixed contact at 80,
    // leaving a visible gap.
    fun open(y: Int) { line(8, y, 40, y); line(40, y, 78, y - 16); line(80, y, 112, y) }
    // The blade slopes down to (84, 70) and rests below the hooked right contact, which drops from
    // 60 to 68.
    fun closed() { line(8, 60, 40, 60); line(40, 60, 84, 70); line(112, 60, 80, 60, 80, 68) }
    // A stem 22 units tall ending in a 14-unit crossbar, drawn upward from y.
    fun pusher(y: Int) { line(60, y, 60, y - 22); line(53, y - 22, 67, y - 22) }
    fun lamp(y: Int, r: Int) {
        line(8, y, 60 - r, y); ring(60, y, r); line(60 + r, y, 112, y)
        // Integer arithmetic: r = 18 gives d = 126 / 10 = 12, so the cross stays inside the ring.
        val d = r * 7 / 10
        line(60 - d, y - d, 60 + d, y + d); line(60 - d, y + d, 60 + d, y - d)
    }
    // A dashed line at x = 59 from y = 26 to 78 ties the upper and lower contacts into one group.
    fun link() = drawLine(color, Offset(59 * u, 26 * u), Offset(59 * u, 78 * u), 1.5f * u, pathEffect = PathEffect.dashPathEffect(floatArrayOf(4 * u, 4 * u)))
    // A lead up from the bottom to y, then three bars that get shorter, 5 units apart.
    fun earth(y: Int) { line(60, 112, 60, y); line(48, y, 72, y); line(52, y - 5, 68, y - 5); line(56, y - 10, 64, y - 10) }
    when (model) {
        RESISTOR -> resistor()
        // Three vertical strokes inside the resistor box.
        HEATER -> { resistor(); line(50, 50, 50, 70); line(60, 50, 60, 70); line(70, 50, 70, 70) }
        FUSE -> { resistor(); line(35, 60, 85, 60) }
        // A wiper rises from the bottom lead and ends in an arrowhead touching the box at y = 71.
        POTENTIOMETER -> { resistor(); line(60, 112, 60, 72); line(53, 80, 60, 71, 67, 80) }
        LAMP -> lamp(60, 18)
        // The long plate at x = 52 spans 40 units and the short plate at x = 66 spans 20.
        SOURCE_DC -> { line(8, 60, 52, 60); line(52, 40, 52, 80); line(66, 50, 66, 70); line(66, 60, 112, 60) }
        SOURCE_AC -> {
            line(8, 60, 42, 60); ring(60, 60, 18); line(78, 60, 112, 60); earth(98)
            // A sine-like wave through the ring's centre, from x = 48 to 72.
            line(48, 60, 51, 54, 54, 52, 57, 54, 60, 60, 63, 66, 66, 68, 69, 66, 72, 60)
        }
        SOCKET -> {
            line(8, 60, 38, 60); line(82, 60, 112, 60); line(60, 112, 60, 84); line(48, 84, 72, 84)
            // Starting at 180° and sweeping 180° clockwise draws the upper half of a 44-unit
            // circle centred at (60, 60).
            drawArc(color, 180f, 180f, false, Offset(38 * u, 38 * u), Size(44 * u, 44 * u), style = Stroke(2.5f * u))
        }
        SPST, RELAY_NO -> open(60)
        MOMENTARY_NO -> { open(60); pusher(51) }
        MOMENTARY_NC, LATCHED_NC -> { closed(); pusher(64) }
        RELAY_NC -> closed()
        // A small X over the open blade.
        BREAKER -> { open(60); line(75, 55, 85, 65); line(75, 65, 85, 55) }
        // The blade points to the upper contact at y = 36; the lower contact at 84 stays free.
        SPDT -> { line(8, 60, 40, 60); line(40, 60, 80, 38); line(80, 36, 112, 36); line(80, 84, 112, 84) }
        CROSSOVER, DPST -> { open(36); open(84); link() }
        RCD -> {
            open(36); open(84); link()
            // A tall oval on the right side next to both contact rows.
            drawOval(color, Offset(92 * u, 24 * u), Size(12 * u, 72 * u), style = Stroke(2.5f * u))
        }
        TERMINAL -> { line(8, 36, 112, 36); line(8, 84, 112, 84); ring(60, 36, 5); ring(60, 84, 5) }
        COIL, DELAY_COIL -> {
            line(8, 60, 40, 60); line(40, 48, 80, 48, 80, 72, 40, 72, 40, 48); line(80, 60, 112, 60)
            // A filled block at the coil's left edge is the only difference from the plain coil.
            if (model == DELAY_COIL) drawRect(color, Offset(40 * u, 48 * u), Size(10 * u, 24 * u))
        }
        // A ring at the top for the dial, three leads up from the bottom points, and a V mark
        // inside the ring.
        METER -> { ring(60, 44, 24); line(30, 112, 30, 80, 43, 61); line(60, 112, 60, 68); line(90, 112, 90, 80, 77, 61); line(51, 33, 60, 55, 69, 33) }
        BUSBAR -> {
            // A bar 6u thick, heavier than the 2.5u wires, with four droppers down to the pin
            // points.
            drawLine(color, Offset(12 * u, 60 * u), Offset(108 * u, 60 * u), 6f * u)
            listOf(24, 48, 72, 96).forEach { line(it, 60, it, 96) }
        }
        // An open contact with its pusher on the upper row and a smaller lamp, radius 12, on the
        // lower row.
        ILLUMINATED_BUTTON -> { open(36); pusher(27); lamp(84, 12) }
    }
}
