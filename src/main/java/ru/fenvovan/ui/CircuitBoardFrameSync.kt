/*
 * Keeps the board's scroll offsets in step with the editor camera and moves the camera to reveal
 * whatever the user is focused on. After waiting for the keyboard to settle and a frame to pass,
 * it may fit a small diagram to an outside focus request. Otherwise it builds a padded box around
 * the focused pin, component or wire and scrolls just enough to show it. It then writes the
 * resulting camera back through the controller. The previous selection, request, height and reveal
 * holders carry memory between passes, and restoringState is true only while a pass runs.
 */
package ru.fenvovan.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import ru.fenvovan.domain.Camera
import ru.fenvovan.domain.ComponentInstance
import ru.fenvovan.domain.EditorCommand
import ru.fenvovan.domain.ViewLayout
import ru.fenvovan.presentation.WorkshopController
import ru.fenvovan.presentation.WorkshopState

/**
 * Runs one sync pass. Every exit, including the early returns, clears restoringState in the
 * finally block. The nested visibleOffset takes a span from start to end on one axis. If the span
 * is larger than the viewport it centres it: start 100, end 300, size 150 gives (100+300-150)/2 =
 * 125. Otherwise it moves only far enough to bring the nearer edge into view. The result is
 * clamped to at least 0.
 */
@Suppress("LongParameterList", "LongMethod", "CyclomaticComplexMethod", "CognitiveComplexMethod", "ComplexCondition")
internal suspend fun circuitBoardFrameSync(
    imeBottom: Int,
    revealedLayoutReset: Boolean,
    camera: Camera,
    focusRequest: String?,
    viewportHeight: Double,
    controller: WorkshopController,
    inset: Double,
    zoom: Float,
    viewportWidth: Double,
    scrollX: ScrollState,
    density: Density,
    scrollY: ScrollState,
    restoringState: MutableState<Boolean>,
    keyboardViewportSuspendedState: MutableState<Boolean>,
    revealedRequestState: MutableState<String?>,
    state: State<WorkshopState>,
    previousSelectionState: MutableState<String?>,
    previousHeightState: MutableState<Double>,
    revealSelectionState: MutableState<Boolean>,
    componentIndex: Map<String, ComponentInstance>,
    renderShift: Ref.LongRef,
    layout: ViewLayout,
    originX: Double,
    originY: Double,
    dragPreviewState: MutableState<Pair<String, Offset>?>,
    previousOrientationViewportState: MutableState<List<Double>?>,
) {
    fun visibleOffset(current: Double, start: Double, end: Double, size: Double): Double {
        val visible = if (end - start > size) {
            (start + end - size) / 2.0
        } else if (start < current) {
            start
        } else if (end > current + size) {
            end - size
        } else {
            current
        }
        return visible.coerceAtLeast(0.0)
    }
    try {
        restoringState.value = true
        // While the keyboard inset is present, the pass only flags the viewport as suspended and
        // stops.
        if (imeBottom > 0) {
            keyboardViewportSuspendedState.value = true
            return
        }
        if (revealedLayoutReset) return

        // A pass that follows a keyboard suspension waits 250 ms plus one frame before reading
        // sizes. Other passes wait a single frame.
        if (keyboardViewportSuspendedState.value) {
            delay(250)
            withFrameNanos { }
            keyboardViewportSuspendedState.value = false
        } else {
            withFrameNanos { }
        }
        var nextX = camera.x
        var nextY = camera.y
        // A request counts as external only when it differs from the one already handled, so the
        // same request is not applied twice.
        val externalFocusRequest = focusRequest != null &&
            focusRequest != revealedRequestState.value
        // For small circuits, fit the whole diagram on an external focus
        // request unless that would zoom out too far.
        if (externalFocusRequest && state.value.document.components.size <= 8) {
            val fitted = fit(
                inset, viewportWidth, viewportHeight, state, layout, originX, originY, zoom,
                componentIndex, renderShift, dragPreviewState, camera.zoom,
            )
            // The fit is accepted only if its zoom is at least the smaller of the current zoom and
            // 0.55. With a current zoom of 1.0, a fit at 0.6 is used, while a fit at 0.5 falls
            // through to the normal reveal.
            if (
                fitted.zoom >= minOf(
                    camera.zoom,
                    0.55,
                )
            ) {
                val fittedCamera = fitted.copy(
                    automatic = ownsAutomaticCamera(
                        camera,
                        previousOrientationViewportState,
                    ),
                )
                // Bookkeeping is updated first, so the next pass sees no selection change or
                // pending request. If the fitted camera equals the current one, the reveal code
                // below still runs.
                previousSelectionState.value = state.value.selected
                revealedRequestState.value = focusRequest
                previousHeightState.value = viewportHeight
                revealSelectionState.value = false
                if (fittedCamera != camera) {
                    if (fittedCamera.automatic) {
                        trackAutomatic(
                            previousOrientationViewportState,
                            fittedCamera,
                        )
                    }
                    controller.command(
                        EditorCommand.SetCamera(
                            state.value.view,
                            fittedCamera,
                        ),
                    )
                    return
                }
            }
        }
        // A reveal is needed on any of four triggers: a pending reveal flag, the viewport
        // shrinking by more than 0.5, a changed selection, or a new external request.
        val explicitReveal = revealSelectionState.value ||
            previousHeightState.value > viewportHeight + 0.5 ||
            state.value.selected != previousSelectionState.value ||
            externalFocusRequest
        previousSelectionState.value = state.value.selected
        revealedRequestState.value = focusRequest
        // The pin being connected takes priority. While probe picking is active, probeA is used
        // instead.
        val focusedPin = state.value.connecting ?: if (state.value.probePicking > 0) {
            state.value.probeA
        } else {
            null
        }
        // A focused pin's component wins. A selected id is used only when the document holds a
        // component with that id.
        val focusedComponent = focusedPin?.componentId ?: state.value.selected?.takeIf {
            state.value.document.component(it) != null
        }
        val focusedWire = state.value.document.wires.firstOrNull {
            it.id == state.value.selected
        }
        // Bounds are [left, top, right, bottom] in unscaled viewport units, inset included, padded
        // by a fixed margin.
        val focusBounds: DoubleArray? = if (focusedPin != null) {
            val point = pinPoint(
                componentIndex, zoom, renderShift, layout, originX, originY,
                dragPreviewState, focusedPin,
            )
            val x = point.x.toDouble() + inset
            val y = point.y.toDouble() + inset
            // Keep a margin around the focused pin visible.
            doubleArrayOf(x - 26.0, y - 26.0, x + 26.0, y + 26.0)
        } else if (focusedComponent != null) {
            val placement = position(
                renderShift, zoom, layout, originX, originY, focusedComponent,
            )
            // The component box is taken as 120 by 120 before zoom. The margins are added after
            // zoom, so they do not scale.
            doubleArrayOf(
                placement.x * zoom + inset - 24.0,
                placement.y * zoom + inset - 46.0,
                (placement.x + 120.0) * zoom + inset + 24.0,
                (placement.y + 120.0) * zoom + inset + 28.0,
            )
        } else if (focusedWire != null) {
            val points = wirePoints(
                layout, zoom, componentIndex, renderShift, originX, originY,
                dragPreviewState, state,
                focusedWire, state.value.document.wires.indexOf(focusedWire),
            )
            val segments = points.zipWithNext()
            val lengths = segments.map { (start, end) -> (end - start).getDistance() }
            val total = lengths.sumOf(Float::toDouble)
            // Walk along the wire to the point halfway through its length.
            var remaining = total / 2.0
            var midpoint = points.first()
            for (index in segments.indices) {
                val start = segments[index].first
                val end = segments[index].second
                val length = lengths[index]
                midpoint = end
                if (remaining <= length) {
                    val amount = if (length == 0f) 0f else (remaining / length).toFloat()
                    midpoint = start + (end - start) * amount
                    break
                }
                remaining -= length
            }
            val x = midpoint.x.toDouble() + inset
            val y = midpoint.y.toDouble() + inset
            doubleArrayOf(x - 28.0, y - 28.0, x + 28.0, y + 28.0)
        } else null

        if (explicitReveal && focusBounds != null) {
            nextX = visibleOffset(nextX, focusBounds[0], focusBounds[2], viewportWidth)
            nextY = visibleOffset(nextY, focusBounds[1], focusBounds[3], viewportHeight)
        }
        // Camera units are multiplied by density to get pixel scroll positions.
        scrollX.scrollTo((nextX * density.density).roundToInt())
        scrollY.scrollTo((nextY * density.density).roundToInt())
        revealSelectionState.value = false
        previousHeightState.value = viewportHeight
        // The camera is written only when the reveal moved it by more than half a unit and the
        // controller still shows the same document and view. This keeps a stale pass from changing
        // another view.
        if (
            explicitReveal &&
            (abs(nextX - camera.x) > 0.5 || abs(nextY - camera.y) > 0.5) &&
            controller.state.value.document.id == state.value.document.id &&
            controller.state.value.view == state.value.view
        ) {
            // Reads back the actual scroll values, which may have been clamped, and converts them
            // to camera units.
            val revealedCamera = camera.copy(
                x = scrollX.value.toDouble() / density.density,
                y = scrollY.value.toDouble() / density.density,
                automatic = ownsAutomaticCamera(
                    camera,
                    previousOrientationViewportState,
                ),
            )
            if (revealedCamera.automatic) {
                // When the camera stays automatic, its tracking is updated before the command is
                // sent.
                trackAutomatic(
                    previousOrientationViewportState, revealedCamera,
                )
            }
            controller.command(
                EditorCommand.SetCamera(
                    state.value.view, revealedCamera,
                ),
            )
        }
    } finally {
        // Runs on normal finish, early return or cancellation.
        restoringState.value = false
    }
}
