/*
 * Handles a tap on one pin's touch target. It rebuilds the tap as a board point, using the pin's
 * current point from pinPoint plus the tap in dp, minus the target offset. It passes that point
 * and the pin reference to choosePin, together with the controller, lookup, layout and pinChoices.
 * layout and lookup may be null and are passed through unchanged.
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
import ru.fenvovan.domain.ComponentInstance
import ru.fenvovan.domain.PinRef
import ru.fenvovan.domain.ViewLayout
import ru.fenvovan.presentation.DiagramContact
import ru.fenvovan.presentation.WorkshopController
import ru.fenvovan.presentation.WorkshopState

internal class PinTapHandler(
    private val ref: PinRef,
    private val density: Density,
    private val componentIndex: Map<String, ComponentInstance>,
    private val zoom: Float,
    private val renderShift: Ref.LongRef,
    private val layout: ViewLayout?,
    private val originX: Double,
    private val originY: Double,
    private val dragPreview: MutableState<Pair<String, Offset>?>,
    private val controller: WorkshopController,
    private val lookup: DiagramContact?,
    private val workshopState: State<WorkshopState>,
    private val pinChoices: MutableState<List<PinRef>?>,
) : PointerInputEventHandler {
    /**
     * pinPoint is evaluated inside the tap callback, so it uses the dragPreview and renderShift
     * values at tap time, not at construction.
     */
    override suspend fun PointerInputScope.invoke() {
        // Example: pinPoint gives (200, 80), and a tap at (60, 40) px on a density 2.0 screen is
        // (30, 20) dp. The result is (200 + 30 − 24, 80 + 20 − 24) = (206, 76).
        detectTapGestures(onTap = { position ->
            // The tap position is relative to the pin's touch target, whose origin lies 24 units before the pin point.
            choosePin(
                controller,
                lookup,
                workshopState,
                componentIndex,
                zoom,
                renderShift,
                layout,
                originX,
                originY,
                dragPreview,
                pinChoices,
                pinPoint(
                    componentIndex,
                    zoom,
                    renderShift,
                    layout,
                    originX,
                    originY,
                    dragPreview,
                    ref,
                ) + position / this@PinTapHandler.density.density - Offset(24f, 24f),
                ref,
            )
        })
    }
}
