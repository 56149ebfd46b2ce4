/*
 * Draws pictures of circuit hardware in Compose. HardwareImage picks a bitmap from the catalog
 * type id, or from the electrical model when no type id matches, and stacks Canvas overlays on top
 * of it: busbar stripes, switch toggles, the breaker lever, pin terminals, glows and the
 * potentiometer pointer. Overlays are drawn in source order, so each later canvas paints over the
 * earlier ones. Breaker images are clipped by BreakerBodyShape and given a lever by BreakerLever;
 * both use the same 1024×1536 grid. MeterBody draws the multimeter bitmap and, when a mode is
 * given, adds a rotated circular crop of that same bitmap as its dial, plus text labels.
 */
package ru.fenvovan.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.imageResource
import org.jetbrains.compose.resources.painterResource
import ru.fenvovan.domain.ComponentCatalog
import ru.fenvovan.domain.ElectricalModel
import ru.fenvovan.domain.MeterMode
import ru.fenvovan.resources.Res
import ru.fenvovan.resources.hardware_thermal_nc
import ru.fenvovan.resources.hardware_illuminated_button
import ru.fenvovan.resources.hardware_heater230
import ru.fenvovan.resources.hardware_busbar
import ru.fenvovan.resources.hardware_emergency_stop
import ru.fenvovan.resources.hardware_limit_switch
import ru.fenvovan.resources.hardware_potentiometer
import ru.fenvovan.resources.hardware_float_switch
import ru.fenvovan.resources.hardware_reed_switch
import ru.fenvovan.resources.hardware_double_pole_switch
import ru.fenvovan.resources.hardware_socket230
import ru.fenvovan.resources.hardware_source
import ru.fenvovan.resources.hardware_lamp
import ru.fenvovan.resources.hardware_switch
import ru.fenvovan.resources.hardware_terminal
import ru.fenvovan.resources.hardware_relay
import ru.fenvovan.resources.hardware_fuse
import ru.fenvovan.resources.hardware_breaker
import ru.fenvovan.resources.hardware_resistor
import ru.fenvovan.resources.hardware_meter
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Breaker outline traced on a 1024×1536 grid. Each point is scaled by sx and sy, so the path
 * stretches with the box exactly as the FillBounds breaker image does. For example, a 200×300 box
 * gives sx ≈ sy ≈ 0.195, which places the first point (284, 130) at about (55.5, 25.4).
 */
private val BreakerBodyShape = GenericShape { size, _ ->
    val sx = size.width / 1024f
    // The height is divided by 1536, not 1024, so x and y scale separately. A box that is not 2:3
    // distorts the outline the same way it distorts the stretched image.
    val sy = size.height / 1536f
    moveTo(284f * sx, 130f * sy)
    lineTo(790f * sx, 130f * sy)
    quadraticBezierTo(817f * sx, 128f * sy, 827f * sx, 145f * sy)
    lineTo(846f * sx, 165f * sy)
    quadraticBezierTo(851f * sx, 174f * sy, 851f * sx, 194f * sy)
    lineTo(851f * sx, 1115f * sy)
    quadraticBezierTo(850f * sx, 1140f * sy, 839f * sx, 1155f * sy)
    lineTo(839f * sx, 1306f * sy)
    lineTo(810f * sx, 1355f * sy)
    lineTo(781f * sx, 1384f * sy)
    quadraticBezierTo(775f * sx, 1396f * sy, 754f * sx, 1397f * sy)
    lineTo(218f * sx, 1393f * sy)
    quadraticBezierTo(192f * sx, 1391f * sy, 190f * sx, 1373f * sy)
    lineTo(188f * sx, 1165f * sy)
    quadraticBezierTo(158f * sx, 1158f * sy, 156f * sx, 1128f * sy)
    lineTo(157f * sx, 411f * sy)
    quadraticBezierTo(155f * sx, 390f * sy, 184f * sx, 370f * sy)
    lineTo(184f * sx, 183f * sy)
    quadraticBezierTo(185f * sx, 161f * sy, 211f * sx, 155f * sy)
    lineTo(243f * sx, 140f * sy)
    close()
}

/**
 * Draws two lever caps and the crossbar joining them, on the same 1024×1536 grid as
 * BreakerBodyShape, so it lines up with the clipped breaker picture.
 */
@Composable
fun BreakerLever(closed: Boolean, modifier: Modifier) {
    Canvas(modifier) {
        val sx = size.width / 1024f
        val sy = size.height / 1536f
        // The closed state raises the whole lever 94 grid units (770 − 676). At a height of 300 px
        // that is about 18.4 px.
        val top = if (closed) 676f else 770f
        val body = Brush.verticalGradient(listOf(Color(0xFF545B60), Color(0xFF1C2328)))
        // The caps sit at x = 264 and x = 555 and are each 112 units wide, covering 264–376 and
        // 555–667. The crossbar from 320 to 611 starts and ends inside them.
        listOf(264f, 555f).forEach { x ->
            drawRoundRect(
                body,
                topLeft = Offset(x * sx, top * sy),
                size = Size(112f * sx, 130f * sy),
                cornerRadius = CornerRadius(10f * sx, 10f * sy)
            )
            drawLine(Color(0xFF979FA1), Offset((x + 15f) * sx, (top + 15f) * sy), Offset((x + 97f) * sx, (top + 15f) * sy), (5f * sy).coerceAtLeast(0.5f))
        }
        // Crossbar 54 units below the cap top, with its own highlight drawn 3 units lower on the
        // next line.
        drawRoundRect(Color(0xFF343C41), Offset(320f * sx, (top + 54f) * sy), Size(291f * sx, 22f * sy), CornerRadius(5f * sx, 5f * sy))
        drawLine(Color(0xFF768187), Offset(322f * sx, (top + 57f) * sy), Offset(609f * sx, (top + 57f) * sy), (3f * sy).coerceAtLeast(0.4f))
    }
}

/**
 * typeId takes priority over the model for both the catalog entry and the bitmap. positionFraction
 * only has an effect for Potentiometer, and brightness is clamped to 0..1 wherever it is used.
 */
@Composable
fun HardwareImage(
    model: ElectricalModel,
    modifier: Modifier = Modifier,
    on: Boolean = false,
    brightness: Float = 1f,
    details: Boolean = true,
    typeId: String? = null,
    positionFraction: Float? = null
) {
    // An explicit typeId is looked up first. If it is null, or the lookup yields null, the first
    // catalog entry with the same electricalModel is used. definition can stay null, and in that
    // case no pins or type-specific overlays are drawn.
    val definition = typeId?.let(ComponentCatalog::get) ?: ComponentCatalog.all.find { it.electricalModel == model }
    // The passed typeId wins over the definition's own id. Ids without a dedicated picture fall
    // through to the model mapping, and models not listed there get the switch bitmap.
    val drawable = when (typeId ?: definition?.typeId) {
        "ThermalNC" -> Res.drawable.hardware_thermal_nc
        "IlluminatedButton24" -> Res.drawable.hardware_illuminated_button
        "Heater230" -> Res.drawable.hardware_heater230
        "NeutralBusbar", "EarthBusbar" -> Res.drawable.hardware_busbar
        "EmergencyStopNC" -> Res.drawable.hardware_emergency_stop
        "LimitSwitch" -> Res.drawable.hardware_limit_switch
        "Potentiometer" -> Res.drawable.hardware_potentiometer
        "FloatSwitch" -> Res.drawable.hardware_float_switch
        "ReedSwitch" -> Res.drawable.hardware_reed_switch
        "DoublePoleSwitch" -> Res.drawable.hardware_double_pole_switch
        "Socket230" -> Res.drawable.hardware_socket230
        else -> when (model) {
        ElectricalModel.SOURCE_DC, ElectricalModel.SOURCE_AC -> Res.drawable.hardware_source
        ElectricalModel.LAMP -> Res.drawable.hardware_lamp
        ElectricalModel.SPST, ElectricalModel.SPDT, ElectricalModel.CROSSOVER, ElectricalModel.MOMENTARY_NO, ElectricalModel.MOMENTARY_NC -> Res.drawable.hardware_switch
        ElectricalModel.TERMINAL -> Res.drawable.hardware_terminal
        ElectricalModel.COIL, ElectricalModel.DELAY_COIL, ElectricalModel.RELAY_NO, ElectricalModel.RELAY_NC -> Res.drawable.hardware_relay
        ElectricalModel.FUSE -> Res.drawable.hardware_fuse
        ElectricalModel.BREAKER, ElectricalModel.RCD -> Res.drawable.hardware_breaker
        ElectricalModel.RESISTOR -> Res.drawable.hardware_resistor
        ElectricalModel.METER -> Res.drawable.hardware_meter
        else -> Res.drawable.hardware_switch
    }
    }
    // This depends only on the model, so any type id backed by BREAKER or RCD gets the clipped
    // body and the lever.
    val isBreaker = model == ElectricalModel.BREAKER || model == ElectricalModel.RCD
    Box(modifier) {
        // Breakers use FillBounds so the image fills the box exactly like the clip path and lever
        // grid. Other images use Fit and keep their aspect ratio.
        Image(
            painterResource(drawable),
            null,
            Modifier.fillMaxSize()
                .let { if (isBreaker) it.clip(BreakerBodyShape) else it },
            contentScale = if (isBreaker) ContentScale.FillBounds else ContentScale.Fit
        )
        // The busbar and double-pole overlays come before the lever and pin canvases, so pins are
        // painted on top of the bars.
        if (definition?.typeId in setOf("NeutralBusbar", "EarthBusbar", "DoublePoleSwitch")) Canvas(Modifier.matchParentSize()) {
            // u is one unit of a 120-unit grid measured on the shorter side. A 240×300 px box
            // gives u = 2.
            val u = size.minDimension / 120f
            if (definition?.typeId in setOf("NeutralBusbar", "EarthBusbar")) {
                // The bar spans 15%–85% of the width at 45% of the height and is 2.5% of the
                // height thick.
                val x = size.width * 0.15f
                val y = size.height * 0.45f
                val w = size.width * 0.7f
                val h = size.height * 0.025f
                if (definition?.typeId == "NeutralBusbar") {
                    drawRoundRect(Color(0xFF2573C7), Offset(x, y), Size(w, h), CornerRadius(u, u))
                } else {
                    // Earth busbar: eight equal segments of w/8 alternating green and yellow,
                    // starting with green at index 0.
                    repeat(8) { index ->
                        drawRect(if (index % 2 == 0) Color(0xFF287D48) else Color(0xFFE5C640), Offset(x + w * index / 8f, y), Size(w / 8f, h))
                    }
                }
            }
            if (definition?.typeId == "DoublePoleSwitch") {
                val x = size.width * 0.34f
                // Turning the switch on lifts the rocker from 34% to 30% of the height.
                val y = size.height * if (on) 0.30f else 0.34f
                drawRoundRect(Brush.linearGradient(listOf(Color(0xFF7B8085), Color(0xFF33383D))), Offset(x, y), Size(size.width * 0.32f, size.height * 0.045f), CornerRadius(2f * u))
            }
        }
        // With details off, breakers show only the clipped body and no lever.
        if (details && isBreaker) BreakerLever(on, Modifier.matchParentSize())
        if (details) Canvas(Modifier.matchParentSize()) {
            val u = size.minDimension / 120f
            // Toggle for switch-type models, except the three type ids whose pictures have their
            // own actuator. ReedSwitch gets its own moving bar further down.
            if (model in setOf(ElectricalModel.SPST, ElectricalModel.SPDT, ElectricalModel.CROSSOVER, ElectricalModel.MOMENTARY_NO, ElectricalModel.MOMENTARY_NC)
                && definition?.typeId !in setOf("LimitSwitch", "FloatSwitch", "ReedSwitch")
            ) {
                val x = size.width * 0.43f
                // On raises the toggle from 29% to 23% of the height. Its size stays 15% × 29% of
                // the box.
                val y = size.height * if (on) 0.23f else 0.29f
                drawRoundRect(Brush.linearGradient(listOf(Color(0xFF50545A), Color(0xFF11151B), Color(0xFF32363B))), Offset(x, y), Size(size.width * 0.15f, size.height * 0.29f), CornerRadius(3f * u))
                drawLine(Color(0xFF9A9EA2), Offset(x + 2f * u, y + 3f * u), Offset(x + size.width * 0.15f - 2f * u, y + 3f * u), u)
            }
            // The meter gets no terminals, so its pins are not drawn here.
            if (model != ElectricalModel.METER) {
                // Pins come from the resolved definition, so a model without a catalog entry draws
                // none.
                definition?.pins?.forEach { pin ->
                    // Клемма рисуется в точке привязки пина (сетка 120×120).
                    val pinCenter = Offset(
                        (pin.anchor.x / 120.0 * size.width).toFloat(),
                        (pin.anchor.y / 120.0 * size.height).toFloat()
                    )
                    // Terminal radius is 7 grid units, so u = 2 gives 14 px.
                    val radius = u * 7f
                    // On busbars every pin takes the bar colour. Otherwise the pin id picks the
                    // colour, with the first matching branch winning and unlisted ids falling back
                    // to brass.
                    val leadColor = when {
                        definition?.typeId == "NeutralBusbar" -> Color(0xFF2573C7)
                        definition?.typeId == "EarthBusbar" -> Color(0xFF287D48)
                        pin.id == "+" -> Color(0xFFA83E2A)
                        pin.id == "-" -> Color(0xFF39404B)
                        pin.id == "L" -> Color(0xFFA83E2A)
                        pin.id == "N" -> Color(0xFF39404B)
                        pin.id == "PE" -> Color(0xFF557C50)
                        pin.id == "Lin" -> Color(0xFFA83E2A)
                        pin.id == "Nin" -> Color(0xFF39404B)
                        pin.id == "Lout" -> Color(0xFFA83E2A)
                        pin.id == "Nout" -> Color(0xFF39404B)
                        else -> Color(0xFFA98B4F)
                    }
                    // Soft shadow 2u larger than the terminal and offset by (u, u).
                    drawCircle(
                        Color.Black.copy(alpha = 0.16f),
                        radius + u * 2f,
                        pinCenter + Offset(u, u)
                    )
                    // Radial shading with leadColor in the middle band, from a light centre to a
                    // dark rim.
                    drawCircle(
                        Brush.radialGradient(
                            listOf(Color(0xFFE4E6E3), leadColor, Color(0xFF625A46)),
                            pinCenter,
                            radius
                        ),
                        radius,
                        pinCenter
                    )
                    // Dark screw hole at 60% of the radius, outlined on the next step by a ring of
                    // the same radius.
                    drawCircle(
                        Color(0xFF11171B),
                        radius * 0.6f,
                        pinCenter
                    )
                    drawCircle(
                        Color(0xFF8B9195),
                        radius * 0.6f,
                        pinCenter,
                        style = Stroke(u * 0.6f)
                    )
                }
            }
        }
        // The reed switch's moving bar sits at 4% of the height when off and 20% when on, with its
        // shadow offset by (u, 1.5u).
        if (definition?.typeId == "ReedSwitch") Canvas(Modifier.matchParentSize()) {
            val u = size.minDimension / 120f
            val y = size.height * if (on) 0.20f else 0.04f
            val start = Offset(size.width * 0.27f, y)
            val part = Size(size.width * 0.46f, size.height * 0.075f)
            val radius = CornerRadius(2f * u)
            drawRoundRect(Color.Black.copy(alpha = 0.18f), start + Offset(u, 1.5f * u), part, radius)
            drawRoundRect(Brush.linearGradient(listOf(Color(0xFF686D72), Color(0xFF24292E), Color(0xFF393E43))), start, part, radius)
            drawLine(Color(0xFF969B9E), start + Offset(3f * u, u), start + Offset(part.width - 3f * u, u), u * 0.6f)
        }
        // Drawn only when on. Alpha scales with the clamped brightness, so brightness 0.5 gives a
        // centre alpha of 0.4.
        if (definition?.typeId == "IlluminatedButton24" && on) Canvas(Modifier.matchParentSize()) {
            val glow = brightness.coerceIn(0f, 1f)
            val center = Offset(size.width * 0.50f, size.height * 0.54f)
            drawCircle(
                Brush.radialGradient(
                    listOf(
                        Color(0xFFB9FFD7).copy(alpha = glow * 0.80f),
                        Color(0xFF27E99D).copy(alpha = glow * 0.48f),
                        Color.Transparent
                    ),
                    center,
                    size.minDimension * 0.20f
                ),
                radius = size.minDimension * 0.20f,
                center = center
            )
        }
        // Warm glow over the heater face: a rounded rect covering 17%–83% of the width and 18%–62%
        // of the height.
        if (definition?.typeId == "Heater230" && on) Canvas(Modifier.matchParentSize()) {
            val glow = brightness.coerceIn(0f, 1f)
            drawRoundRect(
                Brush.radialGradient(
                    listOf(
                        Color(0xFFFFAD46).copy(alpha = glow * 0.24f),
                        Color(0xFFEF5A25).copy(alpha = glow * 0.16f),
                        Color.Transparent
                    ),
                    Offset(size.width * 0.50f, size.height * 0.40f),
                    size.minDimension * 0.44f
                ),
                topLeft = Offset(size.width * 0.17f, size.height * 0.18f),
                size = Size(size.width * 0.66f, size.height * 0.44f),
                cornerRadius = CornerRadius(size.minDimension * 0.05f)
            )
        }
        // The outer null check and the inner isFinite filter together make NaN or infinite
        // fractions draw nothing.
        if (definition?.typeId == "Potentiometer" && positionFraction != null) Canvas(Modifier.matchParentSize()) {
            // The value is read again inside the draw lambda and the Canvas returns early if it is
            // not finite. Finite values are then clamped to 0..1.
            val fraction = positionFraction?.takeIf { it.isFinite() } ?: return@Canvas
            val position = fraction.coerceIn(0f, 1f)
            val center = Offset(size.width * 0.50f, size.height * 0.40f)
            val radius = size.minDimension * 0.205f
            // The sweep is 270° starting at 135°. With y pointing down, 0 points down-left, 0.5
            // gives 270° (straight up) and 1 gives 405°, which is 45° (down-right).
            val angle = (135f + 270f * position) * PI.toFloat() / 180f
            val direction = Offset(cos(angle), sin(angle))
            // The pointer runs from 70% to 100% of the radius. A wide dark line is drawn first,
            // then a narrower light line over it on the same segment.
            drawLine(
                Color(0xFF12171B),
                center + direction * (radius * 0.70f),
                center + direction * radius,
                strokeWidth = size.minDimension * 0.038f,
                cap = StrokeCap.Round
            )
            drawLine(
                Color(0xFFF5EED7),
                center + direction * (radius * 0.70f),
                center + direction * radius,
                strokeWidth = size.minDimension * 0.021f,
                cap = StrokeCap.Round
            )
        }
        // The lamp glow is keyed on the model, not the type id. Its filament strokes have floors
        // of 2 px and 1 px so they stay visible when small.
        if (model == ElectricalModel.LAMP && on) Canvas(Modifier.matchParentSize()) {
            val glow = brightness.coerceIn(0f, 1f)
            val center = Offset(size.width * 0.50f, size.height * 0.23f)
            drawCircle(
                Brush.radialGradient(
                    listOf(Color(0xFFFFE89C).copy(alpha = glow * 0.65f), Color(0xFFFFC54D).copy(alpha = glow * 0.32f), Color.Transparent),
                    center,
                    size.minDimension * 0.31f
                ),
                radius = size.minDimension * 0.31f,
                center = center,
                blendMode = BlendMode.SrcOver
            )
            drawLine(
                Color(0xFFFFAF20).copy(alpha = glow * 0.80f),
                Offset(size.width * 0.42f, size.height * 0.20f),
                Offset(size.width * 0.58f, size.height * 0.20f),
                strokeWidth = (size.minDimension * 0.032f).coerceAtLeast(2f)
            )
            drawLine(
                Color(0xFFFFF6CC).copy(alpha = glow),
                Offset(size.width * 0.42f, size.height * 0.20f),
                Offset(size.width * 0.58f, size.height * 0.20f),
                strokeWidth = (size.minDimension * 0.012f).coerceAtLeast(1f)
            )
        }
    }
}

@Composable
fun MeterBody(
    modifier: Modifier = Modifier,
    mode: MeterMode? = null,
    onModeClick: (() -> Unit)? = null
) {
    // The full bitmap is loaded here because the dial is a crop of it.
    val imageBitmap = imageResource(Res.drawable.hardware_meter)
    // The crop is rebuilt only when the bitmap changes. It is a square 43% of the image width
    // wide, starting at 29% of the width and 39.5% of the height. A 1000×1000 bitmap yields
    // 430×430 at (290, 395).
    val sourcePainter = remember(imageBitmap) {
        val sourceSize = (imageBitmap.width * 0.43f).roundToInt()
        val sourceOffset = IntOffset(
            (imageBitmap.width * 0.29f).roundToInt(),
            (imageBitmap.height * 0.395f).roundToInt()
        )
        BitmapPainter(imageBitmap, sourceOffset, IntSize(sourceSize, sourceSize))
    }
    // Without a click handler, the semantics of the meter and all its children are cleared, which
    // includes the dial's description.
    BoxWithConstraints(
        if (onModeClick == null) modifier.clearAndSetSemantics {} else modifier
    ) {
        // FillBounds stretches the bitmap to the box, so the fractional dial offsets below match
        // the same spot in the drawn image.
        Image(
            imageBitmap,
            null,
            Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds
        )
        // The dial is laid out at the crop's own fractions (0.290, 0.395) and sized 0.430 ×
        // maxWidth on both sides, so it stays square and sits over the matching area. Only its
        // rotation shows the mode.
        if (mode != null) {
            // This when has no else branch, so it must list every MeterMode. The angles are in
            // degrees of clockwise rotation about the dial's centre.
            val angle = when (mode) {
                MeterMode.V_DC -> -40f
                MeterMode.V_AC -> 40f
                MeterMode.A -> 130f
                MeterMode.OHM -> -130f
                MeterMode.CONTINUITY -> -90f
            }
            // Переключатель режимов — круглая вырезка из того же изображения,
            // повёрнутая на угол выбранного режима.
            Image(
                sourcePainter,
                null,
                Modifier.offset(maxWidth * 0.290f, maxHeight * 0.395f).size(maxWidth * 0.430f)
                    .graphicsLayer { shape = CircleShape; clip = true; rotationZ = angle }
                    .clickable(enabled = onModeClick != null, role = Role.Button) { onModeClick?.invoke() }
                    .semantics { contentDescription = "Выбрать режим мультиметра" },
                contentScale = ContentScale.FillBounds
            )
            // Each Triple holds a label and its centre as width and height fractions. The 32 dp
            // text box is moved back 16 dp and up 6 dp to centre on that point. Labels are cleared
            // from semantics because the dial carries the description.
            listOf(
                Triple("OFF", 0.500f, 0.345f),
                Triple("V DC", 0.240f, 0.385f),
                Triple("V AC", 0.760f, 0.385f),
                Triple("A", 0.760f, 0.660f),
                Triple("Ω", 0.240f, 0.660f),
                Triple(")))", 0.150f, 0.535f)
            ).forEach { (label, x, y) ->
                Text(
                    label,
                    Modifier.offset(maxWidth * x - 16.dp, maxHeight * y - 6.dp)
                        .width(32.dp)
                        .clearAndSetSemantics {},
                    Color(0xFFE7E9E9),
                    fontSize = 8.sp,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
