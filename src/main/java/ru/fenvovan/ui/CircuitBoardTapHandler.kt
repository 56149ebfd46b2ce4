/*
 * Listens for taps and long presses on the circuit board. It converts each tap from pixels to dp,
 * then hands it to enlargeNear together with the camera, inset and viewport sizes, or to
 * chooseWire together with the pin and wire choice holders. A long press only sets the frame flag.
 * Every argument is fixed when the handler is built, except the State and MutableState holders and
 * renderShift, which are read or written when a gesture happens.
 */
package ru.fenvovan.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import kotlin.jvm.internal.Ref
import ru.fenvovan.domain.Camera
import ru.fenvovan.domain.ComponentInstance
import ru.fenvovan.domain.PinRef
import ru.fenvovan.domain.ViewLayout
import ru.fenvovan.presentation.WorkshopController
import ru.fenvovan.presentation.WorkshopState

/**
 * Routes board taps to enlargeNear in overview mode and to chooseWire otherwise; unless locked, a
 * long press opens the selection frame.
 */
internal class CircuitBoardTapHandler(
    private val sceneOverview: Boolean,
    private val density: Density,
    private val workshopState: State<WorkshopState>,
    private val zoom: Float,
    private val renderShift: Ref.LongRef,
    private val layout: ViewLayout,
    private val originX: Double,
    private val originY: Double,
    private val camera: Camera,
    private val inset: Double,
    private val viewportW: Double,
    private val viewportH: Double,
    private val componentIndex: Map<String, ComponentInstance>,
    private val controller: WorkshopController,
    private val choosingContact: Boolean,
    private val dragPreview: MutableState<Pair<String, Offset>?>,
    private val pinChoices: MutableState<List<PinRef>?>,
    private val wireChoices: MutableState<List<String>?>,
    private val previousOrientationViewport: MutableState<List<Double>?>,
    private val locked: Boolean,
    private val frame: MutableState<Boolean>,
) : PointerInputEventHandler {
    /**
     * Runs as the pointer-input coroutine, and detectTapGestures keeps handling gestures until
     * that coroutine is cancelled. sceneOverview is read per tap, but it is a constructor value,
     * so switching modes needs a new handler.
     */
    override suspend fun PointerInputScope.invoke() {
        // Passing null for onLongPress when locked means long presses are not detected at all, so
        // frame can only be set to true here and is never reset. Dividing by density.density turns
        // pixels into dp, e.g. a tap at (300, 120) px on a density 2.0 screen becomes (150, 60).
        detectTapGestures(onLongPress = if (locked) null else { _ -> frame.value = true }, onTap = { position ->
            if (sceneOverview) enlargeNear(
                workshopState,
                zoom,
                renderShift,
                layout,
                originX,
                originY,
                camera,
                inset,
                viewportW,
                viewportH,
                componentIndex,
                controller,
                dragPreview,
                previousOrientationViewport,
                position / this@CircuitBoardTapHandler.density.density,
            )
            else chooseWire(
                choosingContact,
                controller,
                workshopState,
                layout,
                zoom,
                componentIndex,
                renderShift,
                originX,
                originY,
                dragPreview,
                pinChoices,
                wireChoices,
                position / this@CircuitBoardTapHandler.density.density,
            )
        })
    }
}
