/*
 * Turns a drag gesture into a rectangle selection. The drag moves two corner points held in state.
 * When the drag ends, every document component whose scaled position falls inside the rectangle is
 * passed to the controller, and the frame flag is cleared.
 */
package ru.fenvovan.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min
import ru.fenvovan.domain.ComponentInstance
import ru.fenvovan.domain.ViewLayout
import ru.fenvovan.presentation.WorkshopController
import ru.fenvovan.presentation.WorkshopState

internal class  DragSelectHandler(
    private val frameStart: MutableState<Offset>,
    private val frameEnd: MutableState<Offset>,
    private val controller: WorkshopController,
    private val state: State<WorkshopState>,
    private val zoom: Float,
    private val density: Density,
    private val renderShift: Ref.LongRef,
    private val layout: ViewLayout,
    private val originX: Double,
    private val originY: Double,
    private val frame: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // onDragStart puts both corners at the touch point. onDrag adds each movement delta to the
        // end corner and consumes it. onDragEnd orders the corners with min and max, so dragging
        // in any direction gives a valid rectangle. Each position is offset by 60 and then scaled
        // by zoom and density: p = (40, 0) at zoom 1.5 and density 2 gives x = 300 px.
        detectDragGestures(
                        onDragStart = { start -> frameStart.value = start; frameEnd.value = start },
                        onDragEnd = {
                            val rect = Rect(min(frameStart.value.x, frameEnd.value.x), min(frameStart.value.y, frameEnd.value.y), max(frameStart.value.x, frameEnd.value.x), max(frameStart.value.y, frameEnd.value.y))
                            val selected = state.value.document.components.filter { c: ComponentInstance -> val p = position(renderShift, zoom, layout, originX, originY, c.id); Offset(((p.x + 60.0) * zoom * this@DragSelectHandler.density.density).toFloat(), ((p.y + 60.0) * zoom * this@DragSelectHandler.density.density).toFloat()) in rect }.map { it.id }.toSet()
                            controller.selectMany(selected)
                            frame.value = false
                        },
                        onDrag = { change, amount -> change.consume(); frameEnd.value = frameEnd.value + amount },
                    )
    }
}
