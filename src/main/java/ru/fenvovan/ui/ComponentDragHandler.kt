/*
 * Drags one component across the board. While the finger moves, the offset builds up in dp in dx
 * and dy and is published as dragPreview, keyed by the component id, so the component can be drawn
 * at its moved spot. On release it sends one Move command with the new placement and resets the
 * offset. On cancel it only resets. Nothing is detected while locked, while a contact is being
 * chosen, or in scene overview.
 */
package ru.fenvovan.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import ru.fenvovan.domain.ComponentInstance
import ru.fenvovan.domain.EditorCommand
import ru.fenvovan.domain.GeometryLimits
import ru.fenvovan.domain.Placement
import ru.fenvovan.domain.ViewLayout
import ru.fenvovan.presentation.WorkshopController
import ru.fenvovan.presentation.WorkshopState

/**
 * dx and dy hold the unscaled screen offset in dp. It is divided by zoom only when the move is
 * committed.
 */
internal class ComponentDragHandler(
    private val locked: Boolean,
    private val choosingContact: Boolean,
    private val sceneOverview: Boolean,
    private val controller: WorkshopController,
    private val component: ComponentInstance,
    private val layout: ViewLayout,
    private val zoom: Float,
    private val dx: MutableState<Float>,
    private val dy: MutableState<Float>,
    private val workshopState: State<WorkshopState>,
    private val dragPreview: MutableState<Pair<String, Offset>?>,
    private val density: Density,
) : PointerInputEventHandler {
    /**
     * If the guard is false, invoke returns at once and this handler never sees a drag.
     */
    override suspend fun PointerInputScope.invoke() {
        // The new x is the stored x plus dx / zoom, clamped to ±MAX_COORDINATE_DP, and y works the
        // same way. A component with no placement starts from (40, 40). For example, x 100 with dx
        // 30 at zoom 1.5 gives 120. copy keeps every other Placement field. The view passed is the
        // one current at drag end. change.consume() marks each move as handled, so other pointer
        // handlers treat it as used.
        if (!locked && !choosingContact && !sceneOverview) detectDragGestures(onDragEnd = {
            controller.command(
                EditorCommand.Move(
                    component.id,
                    (layout.placements[component.id] ?: Placement(40.0, 40.0)).copy(
                        x = ((layout.placements[component.id]?.x
                            ?: 40.0) + dx.value / zoom).coerceIn(-GeometryLimits.MAX_COORDINATE_DP, GeometryLimits.MAX_COORDINATE_DP),
                        y = ((layout.placements[component.id]?.y
                            ?: 40.0) + dy.value / zoom).coerceIn(-GeometryLimits.MAX_COORDINATE_DP, GeometryLimits.MAX_COORDINATE_DP),
                    ),
                    workshopState.value.view,
                ),
            )
            dx.value = 0f
            dy.value = 0f
            dragPreview.value = null
        }, onDragCancel = {
            dx.value = 0f
            dy.value = 0f
            dragPreview.value = null
        }, onDrag = { change, amount ->
            change.consume()
            dx.value += amount.x / this@ComponentDragHandler.density.density
            dy.value += amount.y / this@ComponentDragHandler.density.density
            dragPreview.value = component.id to Offset(dx.value, dy.value)
        })
    }
}
