/*
 * Lays out, draws and hit-tests the parts, contacts and wires of one view of a circuit document on
 * a board that scrolls both ways and zooms through a camera. CircuitBoard reads the view's layout
 * and camera from WorkshopState and computes a centring shift for scenes smaller than the view.
 * That shift lives in a plain Ref that position, pinPoint and wirePoints read, so drawing and tap
 * testing agree on where everything is. A part being dragged is moved by the dp offset in
 * dragPreview, and wires and contacts follow it. Camera changes go to the controller as SetCamera
 * commands, and a small viewport record tells cameras the board fitted itself from ones the user
 * chose.
 */
package ru.fenvovan.ui

import android.content.res.Configuration
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.jvm.internal.Ref
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import ru.fenvovan.domain.Camera
import ru.fenvovan.domain.ComponentCatalog
import ru.fenvovan.domain.ComponentDefinition
import ru.fenvovan.domain.ComponentInstance
import ru.fenvovan.domain.EditorCommand
import ru.fenvovan.domain.ElectricalModel
import ru.fenvovan.domain.GeometryLimits
import ru.fenvovan.domain.PinRef
import ru.fenvovan.domain.Placement
import ru.fenvovan.domain.ViewKind
import ru.fenvovan.domain.ViewLayout
import ru.fenvovan.domain.Wire
import ru.fenvovan.presentation.DiagramContact
import ru.fenvovan.presentation.LearnerLanguage
import ru.fenvovan.presentation.SessionMode
import ru.fenvovan.presentation.WorkshopController
import ru.fenvovan.presentation.WorkshopState
import ru.fenvovan.simulation.DeviceState
import ru.fenvovan.simulation.SimulationResult

// A part fills a 120×120 cell of layout units; one layout unit is one dp at zoom 1.
private const val CELL = 120.0
/**
 * Margin in dp around the scene: it is the board's padding and appears in every camera formula as
 * the distance between the scroll origin and layout x or y of 0.
 */
private const val INSET = 24.0
// Below this zoom the board is an overview: taps enlarge instead of editing.
private const val OVERVIEW_ZOOM = 0.55

// Top-left corner of a part in layout units from the board origin, plus the centring shift (dp) kept in renderShift.
internal fun position(renderShift: Ref.LongRef, zoom: Float, layout: ViewLayout?, originX: Double, originY: Double, id: String): Placement {
    // A part with no placement in this view is drawn at (40, 40), the same default CircuitBoard
    // uses when sizing the scene.
    val placement = layout?.placements?.get(id) ?: Placement(40.0, 40.0)
    val shift = Offset(renderShift.element)
    // The origin is subtracted so negative coordinates land at 0 or more, and the dp shift is
    // divided by zoom to become layout units. Example: x = -30, originX = -30, shift 50 dp at zoom
    // 0.5 gives 0 + 100 = 100 units, which is 50 dp on screen. Rotation is carried over unchanged
    // by copy.
    return placement.copy(x = placement.x - originX + shift.x / zoom, y = placement.y - originY + shift.y / zoom)
}

// A contact's point on the board in dp, turned with its part and moved with a part being dragged.
internal fun pinPoint(
    componentIndex: Map<String, ComponentInstance>, zoom: Float, renderShift: Ref.LongRef, layout: ViewLayout?,
    originX: Double, originY: Double, dragPreview: MutableState<Pair<String, Offset>?>, ref: PinRef,
): Offset {
    // The anchor is looked up through the part's catalogue type. An unknown part, type or pin
    // leaves it null, and the point then falls on the part's centre.
    val anchor = componentIndex[ref.componentId]?.let { ComponentCatalog.get(it.typeId) }?.pins?.firstOrNull { it.id == ref.pinId }?.anchor
    val p = position(renderShift, zoom, layout, originX, originY, ref.componentId)
    val turn = Math.toRadians(p.rotation.toDouble())
    // Anchors are in the 120-unit cell. They are taken relative to the centre (60, 60) so rotation
    // turns them about the middle of the part, the same pivot the drawn part uses.
    val ax = (anchor?.x ?: 60.0) - 60.0
    val ay = (anchor?.y ?: 60.0) - 60.0
    // Standard 2D rotation. Example: an anchor at (120, 60) gives ax = 60, ay = 0, and at 90° it
    // moves to (p.x + 60, p.y + 120), the bottom middle of the cell.
    val x = p.x + 60.0 + ax * cos(turn) - ay * sin(turn)
    val y = p.y + 60.0 + ax * sin(turn) + ay * cos(turn)
    // The drag offset is already in dp, so it is added after scaling by zoom, not before.
    val preview = dragPreview.value?.takeIf { it.first == ref.componentId }?.second ?: Offset.Zero
    return Offset((x * zoom).toFloat(), (y * zoom).toFloat()) + preview
}

// The drawn path of a wire in dp: its stored route, else a straight run (mounting) or an elbow
// whose vertical leg moves with the wire's index so parallel wires stay apart (schematic).
internal fun wirePoints(
    layout: ViewLayout, zoom: Float, componentIndex: Map<String, ComponentInstance>, renderShift: Ref.LongRef,
    originX: Double, originY: Double, dragPreview: MutableState<Pair<String, Offset>?>, state: State<WorkshopState>,
    wire: Wire, index: Int,
): List<Offset> {
    val from = pinPoint(componentIndex, zoom, renderShift, layout, originX, originY, dragPreview, wire.from)
    val to = pinPoint(componentIndex, zoom, renderShift, layout, originX, originY, dragPreview, wire.to)
    val shift = Offset(renderShift.element)
    val route = layout.wireRoutes[wire.id].orEmpty()
    // Stored route points are layout coordinates. They get the origin and zoom applied and the dp
    // shift added directly, so they do not follow a part being dragged; only the two ends do.
    if (route.isNotEmpty()) return listOf(from) + route.map { Offset(((it.x - originX) * zoom).toFloat(), ((it.y - originY) * zoom).toFloat()) + shift } + to
    if (state.value.view == ViewKind.MOUNTING) return listOf(from, to)
    // index % 3 - 1 cycles through -1, 0 and 1, so every third wire shares a column. Example:
    // index 5 gives +6 × zoom dp and index 4 gives no offset. The index must be the wire's
    // position in document.wires, as in drawing and in chooseWire, so a tap is tested against the
    // path that is drawn.
    val midX = (from.x + to.x) / 2f + (index % 3 - 1) * 6f * zoom
    return listOf(from, Offset(midX, from.y), Offset(midX, to.y), to)
}

/**
 * Reads the flag CircuitBoard resets whenever the document or the view changes.
 */
internal fun isInitialHandled(initialHandled: MutableState<Boolean>): Boolean = initialHandled.value

internal fun setInitialHandled(initialHandled: MutableState<Boolean>, value: Boolean) {
    initialHandled.value = value
}

// Slots 3..5 of the viewport record hold the last camera the board set by itself.
internal fun ownsAutomaticCamera(camera: Camera, previousOrientationViewport: State<List<Double>?>): Boolean =
    camera.automatic && previousOrientationViewport.value.orEmpty().drop(3).let { it.isEmpty() || it == listOf(camera.x, camera.y, camera.zoom) }

/**
 * Records the camera the board set by itself. This happens only when the first three slots are
 * already present; otherwise the record stays as it is. Any earlier camera in slots 3 and beyond
 * is replaced, not appended to.
 */
internal fun trackAutomatic(previousOrientationViewport: MutableState<List<Double>?>, camera: Camera) {
    val viewport = previousOrientationViewport.value?.take(3)?.takeIf { it.size == 3 } ?: return
    previousOrientationViewport.value = viewport + listOf(camera.x, camera.y, camera.zoom)
}

/**
 * Every user-driven camera change goes through here. Cutting the record back to its first three
 * slots makes ownsAutomaticCamera stop treating the camera as the board's own, and the camera is
 * sent with automatic switched off.
 */
internal fun manualCamera(
    controller: WorkshopController, state: State<WorkshopState>, previousOrientationViewport: MutableState<List<Double>?>, camera: Camera,
) {
    // take(3) on a null record leaves it null.
    previousOrientationViewport.value = previousOrientationViewport.value?.take(3)
    controller.command(EditorCommand.SetCamera(state.value.view, camera.copy(automatic = false)))
}

// The camera that shows every part, zoomed no further in than maxZoom.
internal fun fit(
    inset: Double, viewportW: Double, viewportH: Double, state: State<WorkshopState>, layout: ViewLayout,
    originX: Double, originY: Double, zoom: Float, componentIndex: Map<String, ComponentInstance>,
    renderShift: Ref.LongRef, dragPreview: MutableState<Pair<String, Offset>?>, maxZoom: Double,
): Camera {
    // The centring shift is left out: it belongs to the zoom in use, not the fitted one.
    val corners = state.value.document.components.filter { it.id in componentIndex }.map { position(Ref.LongRef(), zoom, layout, originX, originY, it.id) }
    // With no placed parts there is nothing to frame, so only the zoom is set: maxZoom clamped to
    // the allowed range.
    if (corners.isEmpty()) return Camera(zoom = maxZoom.coerceIn(GeometryLimits.MIN_CAMERA_ZOOM, GeometryLimits.MAX_CAMERA_ZOOM))
    // The bounding box covers whole cells: the right and bottom edges add CELL to the farthest
    // top-left corners.
    val left = corners.minOf { it.x }
    val top = corners.minOf { it.y }
    val right = corners.maxOf { it.x } + CELL
    val bottom = corners.maxOf { it.y } + CELL
    // The zoom is the smallest of the width ratio, the height ratio and the cap. Example: a
    // 360-unit-wide span in a 400 dp view with a 24 dp inset gives 352 / 360 ≈ 0.978; a
    // 240-unit-high span in 600 dp gives 2.3; with a cap of 1 the result is 0.978 if that lies
    // within the limits.
    val fitted = minOf((viewportW - 2 * inset) / (right - left), (viewportH - 2 * inset) / (bottom - top), maxZoom).coerceIn(GeometryLimits.MIN_CAMERA_ZOOM, GeometryLimits.MAX_CAMERA_ZOOM)
    // The scroll offset puts the box centre in the middle of the view and is never negative.
    // Continuing the example: 180 × 0.978 + 24 - 200 ≈ 0 horizontally, and 120 × 0.978 + 24 - 300
    // < 0 vertically, so it becomes 0.
    return Camera(
        ((left + right) / 2 * fitted + inset - viewportW / 2).coerceAtLeast(0.0),
        ((top + bottom) / 2 * fitted + inset - viewportH / 2).coerceAtLeast(0.0),
        fitted,
        automatic = true,
    )
}

/**
 * Fitting capped at zoom 1, so a small circuit is never blown up beyond actual size.
 */
internal fun fitCamera(
    inset: Double, viewportW: Double, viewportH: Double, state: State<WorkshopState>, layout: ViewLayout,
    originX: Double, originY: Double, zoom: Float, componentIndex: Map<String, ComponentInstance>,
    renderShift: Ref.LongRef, dragPreview: MutableState<Pair<String, Offset>?>,
): Camera = fit(inset, viewportW, viewportH, state, layout, originX, originY, zoom, componentIndex, renderShift, dragPreview, 1.0)

/**
 * Every contact of every part, in component order. Parts whose type is not in the catalogue
 * contribute none.
 */
private fun allPins(components: Collection<ComponentInstance>): List<PinRef> =
    components.flatMap { c -> ComponentCatalog.get(c.typeId)?.pins.orEmpty().map { c.pin(it.id) } }

/**
 * Shortest distance from the point to any segment of the polyline. A path with fewer than two
 * points has no segment and counts as infinitely far away.
 */
private fun distanceToPath(point: Offset, points: List<Offset>): Float = points.zipWithNext().minOfOrNull { (a, b) ->
    val ab = b - a
    // Squared length of the segment, used to project the point onto it without a square root.
    val length = ab.x * ab.x + ab.y * ab.y
    // t is the projection clamped to the segment, so points beyond an end measure to that end. A
    // zero-length segment measures to its start. Example: segment (0,0)→(10,0) and point (15,3)
    // give t = 1 and a distance of about 5.83.
    val t = if (length == 0f) 0f else (((point.x - a.x) * ab.x + (point.y - a.y) * ab.y) / length).coerceIn(0f, 1f)
    (point - (a + ab * t)).getDistance()
} ?: Float.MAX_VALUE

// A tap on a contact: contacts of other parts lying on the same spot are offered for a choice.
internal fun choosePin(
    controller: WorkshopController, lookup: DiagramContact?, state: State<WorkshopState>, componentIndex: Map<String, ComponentInstance>,
    zoom: Float, renderShift: Ref.LongRef, layout: ViewLayout?, originX: Double, originY: Double,
    dragPreview: MutableState<Pair<String, Offset>?>, pinChoices: MutableState<List<PinRef>?>, point: Offset, ref: PinRef,
) {
    // Contacts whose drawn position lies within 12 dp of the tap. This includes other contacts of
    // the same part as well as those of other parts.
    val stacked = allPins(componentIndex.values).filter {
        (pinPoint(componentIndex, zoom, renderShift, layout, originX, originY, dragPreview, it) - point).getDistance() < 12f
    }
    // The dialog opens only when contacts overlap and the tapped one is among them; otherwise the
    // tapped contact goes straight to the controller.
    if (stacked.size > 1 && ref in stacked) pinChoices.value = stacked else controller.pin(ref, lookup)
}

// A tap on the board outside parts and contacts: picks the wire under it, or asks which one.
internal fun chooseWire(
    choosingContact: Boolean, controller: WorkshopController, state: State<WorkshopState>, layout: ViewLayout, zoom: Float,
    componentIndex: Map<String, ComponentInstance>, renderShift: Ref.LongRef, originX: Double, originY: Double,
    dragPreview: MutableState<Pair<String, Offset>?>, pinChoices: MutableState<List<PinRef>?>,
    wireChoices: MutableState<List<String>?>, point: Offset,
) {
    // While a contact is awaited, a tap beside contacts never selects a wire. With nothing within
    // 36 dp the tap is ignored, and the selection is left as it was.
    if (choosingContact) {
        // While a contact is awaited, a near miss offers the contacts around the tap.
        val near = allPins(componentIndex.values).filter {
            (pinPoint(componentIndex, zoom, renderShift, layout, originX, originY, dragPreview, it) - point).getDistance() < 36f
        }
        if (near.isNotEmpty()) pinChoices.value = near
        return
    }
    // A wire is hit when the tap lies within 12 dp of its drawn path, tested with the same
    // index-based elbow as the drawing.
    val hits = state.value.document.wires.filterIndexed { index, wire ->
        distanceToPath(point, wirePoints(layout, zoom, componentIndex, renderShift, originX, originY, dragPreview, state, wire, index)) < 12f
    }.map { it.id }
    // An empty hit clears the selection, one hit selects that wire, and several open the wire
    // choice dialog.
    when (hits.size) {
        0 -> controller.select(null)
        1 -> controller.select(hits.single())
        else -> wireChoices.value = hits
    }
}

// Enlarges the overview to 1:1 around the part nearest to the tapped point.
internal fun enlargeNear(
    state: State<WorkshopState>, zoom: Float, renderShift: Ref.LongRef, layout: ViewLayout, originX: Double, originY: Double,
    camera: Camera, inset: Double, viewportW: Double, viewportH: Double, componentIndex: Map<String, ComponentInstance>,
    controller: WorkshopController, dragPreview: MutableState<Pair<String, Offset>?>,
    previousOrientationViewport: MutableState<List<Double>?>, point: Offset,
) {
    // Centres are the part's corner plus half a cell, scaled to dp. With no parts the tap point
    // itself becomes the centre.
    val centre = componentIndex.keys.map { id ->
        position(renderShift, zoom, layout, originX, originY, id).let { Offset(((it.x + 60) * zoom).toFloat(), ((it.y + 60) * zoom).toFloat()) }
    }.minByOrNull { (it - point).getDistance() } ?: point
    // Zooms in to at least 1:1 but never lowers a zoom that is already higher.
    val target = max(1.0, camera.zoom)
    // The dp point is turned back into layout units (divided by zoom) and scaled to the target
    // zoom. Example: a centre at 60 dp at zoom 0.5 is 120 units; at zoom 1, 120 + 24 - 200 = -56,
    // clamped to 0.
    manualCamera(
        controller, state, previousOrientationViewport,
        Camera(
            (centre.x / zoom * target + inset - viewportW / 2).coerceAtLeast(0.0),
            (centre.y / zoom * target + inset - viewportH / 2).coerceAtLeast(0.0),
            target,
        ),
    )
}

// Enlarges the overview around what the lesson points at: the contact to find, the suggested
// contact, the control to operate or the selection; else around the middle of the view.
internal fun enlargeOverview(
    lookup: DiagramContact?, suggestedPin: PinRef?, controlCue: String?, state: State<WorkshopState>,
    componentIndex: Map<String, ComponentInstance>, camera: Camera, inset: Double, viewportW: Double, viewportH: Double,
    controller: WorkshopController, renderShift: Ref.LongRef, layout: ViewLayout, originX: Double, originY: Double, zoom: Float,
    dragPreview: MutableState<Pair<String, Offset>?>, previousOrientationViewport: MutableState<List<Double>?>,
) {
    // Priority order: the first contact still to be found, then the suggested contact.
    val pin = lookup?.remaining(state.value)?.firstOrNull() ?: suggestedPin
    // The control cue wins over the selection. Either one counts only if the id names a part of
    // this document.
    val part = (controlCue ?: state.value.selected)?.takeIf { it in componentIndex }
    // The earlier match wins. The last branch turns the view's current middle into board dp at the
    // present zoom, so the enlargement keeps that spot centred.
    val point = when {
        pin != null -> pinPoint(componentIndex, zoom, renderShift, layout, originX, originY, dragPreview, pin)
        part != null -> position(renderShift, zoom, layout, originX, originY, part).let { Offset(((it.x + 60) * zoom).toFloat(), ((it.y + 60) * zoom).toFloat()) }
        else -> Offset((camera.x + viewportW / 2 - inset).toFloat(), (camera.y + viewportH / 2 - inset).toFloat())
    }
    // Same target rule as enlargeNear: at least 1, never below the current zoom.
    val target = max(1.0, camera.zoom)
    // The same centring formula as enlargeNear. The chosen camera counts as the user's, so
    // automatic fitting stops following it.
    manualCamera(
        controller, state, previousOrientationViewport,
        Camera((point.x / zoom * target + inset - viewportW / 2).coerceAtLeast(0.0), (point.y / zoom * target + inset - viewportH / 2).coerceAtLeast(0.0), target),
    )
}

/**
 * "blue" and "green" get their own colours; any other name, unknown ones included, falls back to
 * the third.
 */
private fun wireColor(name: String): Color = when (name) {
    "blue" -> Color(0xFF2573C7)
    "green" -> Color(0xFF287D48)
    else -> Color(0xFF8A5A2B)
}

// The schematic view draws each part as a symbol: leads from its contacts to a body of its kind.
@Composable
internal fun SchematicSymbol(definition: ComponentDefinition, on: Boolean, modifier: Modifier = Modifier) {
    // The theme's on-surface colour is read outside the Canvas because the draw block is not
    // composable.
    val color = MaterialTheme.colorScheme.onSurface
    Canvas(modifier) {
        // u maps the 120-unit cell onto the canvas, so every length below is given in cell units.
        // Rotation is applied by the caller, not here.
        val u = size.minDimension / 120f
        // c is the centre of the cell.
        val c = Offset(60f * u, 60f * u)
        val stroke = Stroke(2.5f * u)
        definition.pins.forEach { pin ->
            val p = Offset(pin.anchor.x.toFloat() * u, pin.anchor.y.toFloat() * u)
            // Each lead runs from the contact to the point 45% of the way out from the centre.
            // Example: a pin at (0, 60) gives a lead from x = 0 to x = 33, leaving the middle free
            // for the body.
            drawLine(color, p, c + (p - c) * 0.45f, 2.5f * u)
            drawCircle(color, 3.5f * u, p)
        }
        when (definition.electricalModel) {
            // Sources and meters share a circle with a horizontal bar. A DC source adds a vertical
            // bar as well.
            ElectricalModel.SOURCE_DC, ElectricalModel.SOURCE_AC, ElectricalModel.METER -> {
                drawCircle(color, 24f * u, c, style = stroke)
                drawLine(color, c - Offset(12f * u, 0f), c + Offset(12f * u, 0f), 2.5f * u)
                if (definition.electricalModel == ElectricalModel.SOURCE_DC) drawLine(color, c - Offset(0f, 12f * u), c + Offset(0f, 12f * u), 2.5f * u)
            }
            // Lamps and illuminated buttons are a circle with a cross. When on, a filled disc is
            // drawn first so the outline stays on top.
            ElectricalModel.LAMP, ElectricalModel.ILLUMINATED_BUTTON -> {
                if (on) drawCircle(Color(0xFFFFD54F), 22f * u, c)
                drawCircle(color, 22f * u, c, style = stroke)
                drawLine(color, c + Offset(-15f * u, -15f * u), c + Offset(15f * u, 15f * u), 2.5f * u)
                drawLine(color, c + Offset(-15f * u, 15f * u), c + Offset(15f * u, -15f * u), 2.5f * u)
            }
            // Resistive parts and coils share one rectangle. A fuse gets a line through it, and an
            // on state adds a translucent fill.
            ElectricalModel.RESISTOR, ElectricalModel.HEATER, ElectricalModel.POTENTIOMETER, ElectricalModel.FUSE,
            ElectricalModel.COIL, ElectricalModel.DELAY_COIL -> {
                drawRect(color, c - Offset(28f * u, 11f * u), Size(56f * u, 22f * u), style = stroke)
                if (definition.electricalModel == ElectricalModel.FUSE) drawLine(color, c - Offset(28f * u, 0f), c + Offset(28f * u, 0f), 2.5f * u)
                if (on) drawRect(color.copy(alpha = 0.3f), c - Offset(28f * u, 11f * u), Size(56f * u, 22f * u))
            }
            // Terminals, busbars and sockets are a flat bar with no state shown.
            ElectricalModel.TERMINAL, ElectricalModel.BUSBAR, ElectricalModel.SOCKET ->
                drawRect(color, c - Offset(34f * u, 5f * u), Size(68f * u, 10f * u), style = stroke)
            else -> {
                // A contact blade: level when closed, raised when open.
                val end = c + if (on) Offset(24f * u, 0f) else Offset(20f * u, -18f * u)
                // Any other model is drawn as a contact blade between two end dots. Here on means
                // the blade is closed.
                drawLine(color, c - Offset(24f * u, 0f), end, 3f * u)
                drawCircle(color, 3.5f * u, c - Offset(24f * u, 0f))
                drawCircle(color, 3.5f * u, c + Offset(24f * u, 0f))
            }
        }
    }
}

/**
 * The composable that shows the board. On each recomposition it rebuilds the view's geometry from
 * state, sets the centring shift before any child reads it, and starts the camera and scroll
 * effects. It then stacks part boxes, the wire canvas, contact targets and the frame-selection
 * overlay inside a scrolling box, with floating controls and the choice dialogs on top.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun CircuitBoard(
    controller: WorkshopController,
    state: State<WorkshopState>,
    lookup: DiagramContact?,
    controlCue: String?,
    pinChoices: MutableState<List<PinRef>?>,
    focusRequest: MutableState<String?>,
    onProperties: () -> Unit,
    onDelete: () -> Unit,
) {
    // Reading state.value here subscribes the composition. The helpers receive the State itself so
    // their callbacks see the latest value.
    val s = state.value
    val density = LocalDensity.current
    val layout = s.document.layout(s.view)
    val camera = layout.camera
    val zoom = camera.zoom.toFloat()
    // Rebuilt only when the component list changes. If two parts shared an id, associateBy would
    // keep the last one.
    val componentIndex = remember(s.document.components) { s.document.components.associateBy { it.id } }
    val placed = s.document.components.map { layout.placements[it.id] ?: Placement(40.0, 40.0) }
    // The origin is never above 0, so only negative placements shift the scene. Example: a
    // leftmost part at -80 gives originX = -80 and is drawn at 0; if every x is positive, originX
    // stays 0.
    val originX = minOf(0.0, placed.minOfOrNull { it.x } ?: 0.0)
    val originY = minOf(0.0, placed.minOfOrNull { it.y } ?: 0.0)
    // A plain Ref, not state: writing it during composition triggers no recomposition. It holds an
    // Offset packed into a Long.
    val renderShift = remember { Ref.LongRef() }
    // Id of the part being dragged and its dp offset. Parts, contacts and wires all add it, so
    // they move together during a drag.
    val dragPreview = remember { mutableStateOf<Pair<String, Offset>?>(null) }
    val wireChoices = remember { mutableStateOf<List<String>?>(null) }
    val frame = remember { mutableStateOf(false) }
    val frameStart = remember { mutableStateOf(Offset.Zero) }
    val frameEnd = remember { mutableStateOf(Offset.Zero) }
    val previousOrientationViewport = remember { mutableStateOf<List<Double>?>(null) }
    // Keyed on document and view, so switching either starts the initial handling over.
    val initialHandled = remember(s.document.id, s.view) { mutableStateOf(false) }
    val restoring = remember { mutableStateOf(false) }
    val keyboardSuspended = remember { mutableStateOf(false) }
    val revealedRequest = remember { mutableStateOf<String?>(null) }
    val previousSelection = remember { mutableStateOf<String?>(null) }
    val previousHeight = remember { mutableStateOf(0.0) }
    val revealSelection = remember { mutableStateOf(false) }
    val scrollX = rememberScrollState()
    val scrollY = rememberScrollState()
    // Lets a long-running effect read the current camera without being restarted on every camera
    // change.
    val latestCamera = rememberUpdatedState(camera)
    val ime = WindowInsets.ime.getBottom(density)
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // A revealed solution arrives with its untouched layouts, which are fitted afresh.
    val revealedLayoutReset = s.solutionRevealed && layout.viewRevision == 0L
    // True while a wire end or a probe contact is being picked. Taps then look for contacts rather
    // than wires.
    val choosingContact = s.connecting != null || s.probePicking > 0
    val locked = s.mode == SessionMode.Running || s.mode == SessionMode.Checking
    // Example: zoom 0.5 is an overview, while 0.55 or more is the editable board.
    val sceneOverview = zoom < OVERVIEW_ZOOM
    val suggestedPin = NoviceLessonGuidance.suggestedPin(s)
    val suggestedWire = NoviceLessonGuidance.suggestedWire(s)
    // Null unless the last result is Solved. Device states are then absent, so only controls and
    // breakers can show as on.
    val solved = s.result as? SimulationResult.Solved
    BoxWithConstraints(Modifier.fillMaxSize().clipToBounds()) {
        // maxWidth is in dp, so the viewport and every camera value share dp units.
        val viewportW = maxWidth.value.toDouble()
        val viewportH = maxHeight.value.toDouble()
        // The far edge of the farthest cell, scaled by zoom, plus the inset on both sides.
        // Example: the largest x is 200 with the origin at 0, at zoom 0.5: (200 + 120) × 0.5 + 48
        // = 208 dp.
        val sceneW = (placed.maxOfOrNull { it.x - originX + CELL } ?: 0.0) * zoom + 2 * INSET
        val sceneH = (placed.maxOfOrNull { it.y - originY + CELL } ?: 0.0) * zoom + 2 * INSET
        // A scene smaller than the view is centred in it.
        renderShift.element = Offset(max(0.0, (viewportW - sceneW) / 2).toFloat(), max(0.0, (viewportH - sceneH) / 2).toFloat()).packedValue
        // Relaunched whenever the camera, viewport, keyboard height, orientation, document, view
        // or reset flag changes; a running call is cancelled first.
        LaunchedEffect(camera, viewportW, viewportH, ime, landscape, s.document.id, s.view, revealedLayoutReset) {
            autoFitCamera(
                camera, layout, viewportW, viewportH, ime, landscape, controller, revealedLayoutReset, focusRequest.value,
                initialHandled, previousOrientationViewport, state, INSET, originX, originY, zoom, componentIndex, renderShift, dragPreview,
            )
        }
        // Relaunched on camera, selection, connection, probe, focus request, viewport, keyboard or
        // reset changes.
        LaunchedEffect(camera, s.selected, s.connecting, s.probePicking, focusRequest.value, viewportW, viewportH, ime, revealedLayoutReset) {
            circuitBoardFrameSync(
                ime, revealedLayoutReset, camera, focusRequest.value, viewportH, controller, INSET, zoom, viewportW, scrollX, density, scrollY,
                restoring, keyboardSuspended, revealedRequest, state, previousSelection, previousHeight, revealSelection,
                componentIndex, renderShift, layout, originX, originY, dragPreview, previousOrientationViewport,
            )
        }
        // Keyed only on the keyboard height and the reset flag. It reads the camera through
        // latestCamera so that camera changes do not restart it.
        LaunchedEffect(ime, revealedLayoutReset) {
            scrollCameraSync(ime, revealedLayoutReset, scrollX, scrollY, density, controller, restoring, state, latestCamera, previousOrientationViewport)
        }
        // Keeps the layout point at the middle of the view fixed while zooming. Example: camera x
        // 0 at zoom 1 in a 400 dp view gives cx = 176; at 1.25 the new x is 220 + 24 - 200 = 44.
        fun zoomTo(target: Double) {
            val z = target.coerceIn(GeometryLimits.MIN_CAMERA_ZOOM, GeometryLimits.MAX_CAMERA_ZOOM)
            val cx = (camera.x + viewportW / 2 - INSET) / camera.zoom
            val cy = (camera.y + viewportH / 2 - INSET) / camera.zoom
            manualCamera(controller, state, previousOrientationViewport, Camera((cx * z + INSET - viewportW / 2).coerceAtLeast(0.0), (cy * z + INSET - viewportH / 2).coerceAtLeast(0.0), z))
        }
        // Records the fitted camera before sending it, so ownsAutomaticCamera recognises it as the
        // board's own and later automatic fits may replace it.
        fun fitAll() {
            val fitted = fitCamera(INSET, viewportW, viewportH, state, layout, originX, originY, zoom, componentIndex, renderShift, dragPreview)
            trackAutomatic(previousOrientationViewport, fitted)
            controller.command(EditorCommand.SetCamera(s.view, fitted))
        }
        // The scroll states belong to this outer box. The camera's x and y are read throughout as
        // these scroll offsets in dp.
        Box(Modifier.fillMaxSize().horizontalScroll(scrollX).verticalScroll(scrollY)) {
            // The content is at least the viewport's size, so the tap handler covers the whole
            // visible area. The inset padding puts layout coordinates of 0 at 24 dp. The handler
            // is rebuilt whenever one of its keys changes.
            Box(
                Modifier.size(max(viewportW, sceneW).dp, max(viewportH, sceneH).dp).padding(INSET.dp)
                    .pointerInput(
                        sceneOverview, zoom, layout, originX, originY, camera, viewportW, viewportH, componentIndex, choosingContact, locked,
                        block = CircuitBoardTapHandler(
                            sceneOverview, density, state, zoom, renderShift, layout, originX, originY, camera, INSET, viewportW, viewportH,
                            componentIndex, controller, choosingContact, dragPreview, pinChoices, wireChoices, previousOrientationViewport, locked, frame,
                        ),
                    ),
            ) {
                // Parts whose type is missing from the catalogue are neither drawn nor tappable.
                s.document.components.forEach { component ->
                    val definition = ComponentCatalog.get(component.typeId) ?: return@forEach
                    // key ties the remembered drag and menu state to the part's id, so it does not
                    // pass to another part when the list changes.
                    key(component.id) {
                        val dx = remember { mutableStateOf(0f) }
                        val dy = remember { mutableStateOf(0f) }
                        var menu by remember { mutableStateOf(false) }
                        val p = position(renderShift, zoom, layout, originX, originY, component.id)
                        // The drag offset is added in dp after the layout position is scaled.
                        val preview = dragPreview.value?.takeIf { it.first == component.id }?.second ?: Offset.Zero
                        val x = (p.x * zoom).dp + preview.x.dp
                        val y = (p.y * zoom).dp + preview.y.dp
                        val device = solved?.deviceStates?.get(component.id)
                        val model = definition.electricalModel
                        // Controls read their runtime switch, breakers and RCDs are on unless
                        // tripped, and everything else is on only when the solution shows it ON or
                        // DIM.
                        val on = when (model) {
                            in workshopControlModels -> s.runtime.controls[component.id] == true
                            ElectricalModel.BREAKER, ElectricalModel.RCD -> component.id !in s.runtime.tripped
                            else -> device == DeviceState.ON || device == DeviceState.DIM
                        }
                        // The reference label sits 18 dp above the part's box.
                        Text(
                            LearnerLanguage.referenceLabel(component), Modifier.offset(x, y - 18.dp), fontSize = 11.sp, maxLines = 1,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // The box stays axis-aligned at the cell size, and only its content
                        // rotates. The border marks selected parts and the part the lesson cues.
                        Box(
                            Modifier.offset(x, y).size((CELL * zoom).dp)
                                .then(if (component.id in s.selectedIds || component.id == controlCue) Modifier.border(2.dp, blue, RoundedCornerShape(8.dp)) else Modifier)
                                .semantics { contentDescription = LearnerLanguage.componentName(s.document, component.id, true) }
                                .pointerInput(locked, choosingContact, sceneOverview, component, layout, zoom,
                                    block = ComponentDragHandler(locked, choosingContact, sceneOverview, controller, component, layout, zoom, dx, dy, state, dragPreview, density),
                                )
                                // Even disabled, a clickable takes the press; in the overview the board's tap handler gets it.
                                .then(if (sceneOverview) Modifier else Modifier.combinedClickable(
                                    onLongClick = { controller.select(component.id); menu = true },
                                ) { controller.select(component.id) }),
                        ) {
                            // rotate turns about the box centre, the same pivot pinPoint uses for
                            // contacts, so drawn leads and tap targets line up.
                            Box(Modifier.fillMaxSize().rotate(p.rotation.toFloat())) {
                                // A dimmed device is drawn at half strength. A potentiometer's
                                // position value is turned into a fraction, for example 40 becomes
                                // 0.4.
                                if (s.view == ViewKind.MOUNTING) HardwareImage(
                                    model, Modifier.fillMaxSize(), on, if (device == DeviceState.DIM) 0.5f else 1f, typeId = component.typeId,
                                    positionFraction = if (model == ElectricalModel.POTENTIOMETER) (component.value("position") / 100.0).toFloat() else null,
                                ) else SchematicSymbol(definition, on, Modifier.fillMaxSize())
                            }
                            // Opened by a long press, which also selects the part.
                            DropdownMenu(menu, { menu = false }) {
                                DropdownMenuItem(BoardLabels.propertiesMenuLabel, { menu = false; onProperties() })
                                DropdownMenuItem(BoardLabels.rotateMenuLabel, { menu = false; controller.command(EditorCommand.Rotate(component.id, s.view)) })
                                DropdownMenuItem(BoardLabels.deleteMenuLabel, { menu = false; onDelete() })
                            }
                        }
                        // A badge just below the part operates the control.
                        if (model in workshopControlModels) {
                            val active = s.runtime.controls[component.id] == true
                            val copy = controlCopy(component, active)
                            // A momentary control is held on only while pressed. tryAwaitRelease
                            // returns on release and on cancel alike, so the off call is made
                            // either way. Latching controls send null on a completed tap.
                            val momentary = model in workshopMomentaryModels
                            Surface(
                                Modifier.offset(x, y + (CELL * zoom).dp + 2.dp)
                                    .semantics { contentDescription = copy.action; role = Role.Button }
                                    .pointerInput(component.id, momentary) {
                                        detectTapGestures(
                                            onPress = {
                                                if (momentary) {
                                                    controller.toggle(component.id, true)
                                                    tryAwaitRelease()
                                                    controller.toggle(component.id, false)
                                                }
                                            },
                                            onTap = { if (!momentary) controller.toggle(component.id, null) },
                                        )
                                    },
                                shape = RoundedCornerShape(8.dp),
                                color = if (component.id == controlCue) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceContainerHigh,
                            ) { Text(copy.badge, Modifier.padding(horizontal = 6.dp, vertical = 2.dp), fontSize = 11.sp) }
                        }
                    }
                }
                // Drawn after the part boxes so wires lie over them. Points are in dp and are
                // multiplied by density to give pixels.
                Canvas(Modifier.matchParentSize()) {
                    s.document.wires.forEachIndexed { index, wire ->
                        val points = wirePoints(layout, zoom, componentIndex, renderShift, originX, originY, dragPreview, state, wire, index).map { it * this.density }
                        // Selected and suggested wires get a wider translucent underlay before the
                        // wire itself.
                        if (wire.id in s.selectedIds || wire.id == suggestedWire) drawCircuitWire(blue.copy(alpha = 0.35f), points, 10.dp.toPx(), 6.dp.toPx())
                        drawCircuitWire(wireColor(wire.color), points, 3.dp.toPx(), 6.dp.toPx())
                    }
                }
                // Contact targets are left out in the overview, where taps enlarge instead.
                if (!sceneOverview) {
                    val points = allPins(s.document.components).associateWith {
                        pinPoint(componentIndex, zoom, renderShift, layout, originX, originY, dragPreview, it)
                    }
                    // Circled contacts: the wire start being connected, the first probe contact
                    // while picking, the suggestion and the contacts the lookup still wants.
                    val marked = setOfNotNull(s.connecting, s.probeA.takeIf { s.probePicking > 0 }, suggestedPin) + lookup?.remaining(s).orEmpty()
                    points.forEach { (ref, point) ->
                        val neighbours = points.values.map { it - point }.filter { it != Offset.Zero && it.getDistance() < 48f }
                        Box(
                            Modifier.offset((point.x - 24f).dp, (point.y - 24f).dp).size(48.dp).clip(ClosestTargetShape(neighbours))
                                .semantics { contentDescription = compactContactLabel(s.document, ref) }
                                .pointerInput(ref, componentIndex, zoom, layout, originX, originY, lookup,
                                    block = PinTapHandler(ref, density, componentIndex, zoom, renderShift, layout, originX, originY, dragPreview, controller, lookup, state, pinChoices),
                                ),
                        ) {
                            if (ref in marked) Canvas(Modifier.matchParentSize()) { drawCircle(blue, 11.dp.toPx(), style = Stroke(3.dp.toPx())) }
                        }
                    }
                }
                // The frame-selection overlay exists only while the frame flag is set, and it
                // covers the whole board.
                if (frame.value) Box(
                    Modifier.matchParentSize().pointerInput(zoom, layout, originX, originY,
                        block = DragSelectHandler(frameStart, frameEnd, controller, state, zoom, density, renderShift, layout, originX, originY, frame),
                    ),
                ) {
                    Canvas(Modifier.matchParentSize()) {
                        val start = frameStart.value
                        val end = frameEnd.value
                        // Using min and abs draws the same rectangle whichever way the frame is
                        // dragged.
                        drawRect(blue, Offset(minOf(start.x, end.x), minOf(start.y, end.y)), Size(kotlin.math.abs(end.x - start.x), kotlin.math.abs(end.y - start.y)), style = Stroke(2.dp.toPx()))
                    }
                }
            }
        }
        // Probe A is shown as pending only while the second probe contact is being picked.
        val pending = s.connecting ?: s.probeA.takeIf { s.probePicking == 2 }
        // While picking a contact, a banner shows the pending start and a cancel action.
        if (choosingContact) Surface(Modifier.align(Alignment.TopStart).padding(8.dp), RoundedCornerShape(12.dp), MaterialTheme.colorScheme.secondaryContainer) {
            Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                if (pending != null) Text("${compactContactLabel(s.document, pending)} →")
                TextButton(CancelConnectionAction(controller), content = BoardLabels.cancelConnectionLabel)
            }
        }
        // The overview offers a single button that enlarges around the lesson's target.
        if (sceneOverview) OutlinedButton(
            EnlargeOverviewAction(
                lookup, suggestedPin, controlCue, state, componentIndex, camera, INSET, viewportW, viewportH, controller,
                renderShift, layout, originX, originY, zoom, dragPreview, previousOrientationViewport,
            ),
            Modifier.align(Alignment.TopEnd).padding(8.dp),
            colors = floatingOutlinedButtonColors(),
            content = BoardLabels.overviewZoomInLabel,
        )
        Row(Modifier.align(Alignment.BottomEnd).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            var zoomMenu by remember { mutableStateOf(false) }
            // Zoom steps by a factor of 1.25 each way, for example 1 → 0.8 or 1 → 1.25. zoomTo
            // clamps the result to the allowed range.
            OutlinedButton({ zoomTo(camera.zoom / 1.25) }, colors = floatingOutlinedButtonColors(), content = BoardLabels.zoomOutGlyph)
            OutlinedButton({ zoomTo(camera.zoom * 1.25) }, colors = floatingOutlinedButtonColors(), content = BoardLabels.zoomInGlyph)
            Box {
                IconButton({ zoomMenu = true }, content = BoardLabels.magnifierIcon)
                DropdownMenu(zoomMenu, { zoomMenu = false }) {
                    DropdownMenuItem(BoardLabels.zoomOutLabel, { zoomMenu = false; zoomTo(camera.zoom / 1.25) })
                    DropdownMenuItem(BoardLabels.zoomInLabel, { zoomMenu = false; zoomTo(camera.zoom * 1.25) })
                    DropdownMenuItem(BoardLabels.fitAllLabel, { zoomMenu = false; fitAll() })
                    // Actual size is zoom 1 around the current middle of the view.
                    DropdownMenuItem(BoardLabels.actualSizeLabel, { zoomMenu = false; zoomTo(1.0) })
                }
            }
        }
    }
    // The dialog lists the hit wires in document order. Picking one or dismissing it clears the
    // choice.
    wireChoices.value?.let { ids ->
        AlertDialog(
            onDismissRequest = { wireChoices.value = null },
            confirmButton = { TextButton({ wireChoices.value = null }, content = BoardLabels.cancelChoiceLabel) },
            title = BoardLabels.wireChoiceTitle,
            text = {
                Column {
                    s.document.wires.filter { it.id in ids }.forEach { wire ->
                        TextButton({ wireChoices.value = null; controller.select(wire.id) }) { Text(compactWireEndpoints(s.document, wire)) }
                    }
                }
            },
        )
    }
    // Contact choices come from overlapping contacts or from a near miss while a contact is
    // awaited.
    pinChoices.value?.let { pins ->
        AlertDialog(
            onDismissRequest = { pinChoices.value = null },
            confirmButton = { TextButton({ pinChoices.value = null }, content = BoardLabels.cancelChoiceLabel) },
            text = {
                Column {
                    pins.forEach { pin ->
                        TextButton({
                            pinChoices.value = null
                            // The focus request is set before the controller call, so the effects
                            // keyed on it can bring the chosen contact into view.
                            focusRequest.value = pin.toString()
                            controller.pin(pin, lookup)
                        }) { Text(compactContactLabel(s.document, pin)) }
                    }
                }
            },
        )
    }
}
