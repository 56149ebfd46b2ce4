/*
 * Receives (scrolling, scrollX, scrollY) samples. It uses the user flag, owned by
 * scrollCameraSync, to remember that a scroll started while no restore was running. On the first
 * idle sample after that, it converts the scroll position to dp and passes an updated camera to
 * manualCamera.
 */
package ru.fenvovan.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.flow.FlowCollector
import ru.fenvovan.domain.Camera
import ru.fenvovan.presentation.WorkshopController
import ru.fenvovan.presentation.WorkshopState

// Moves the camera to the scrolled position once a user-started scroll has settled.
internal class ScrollCameraCollector(
    private val user: Ref.BooleanRef,
    private val density: Density,
    private val controller: WorkshopController,
    private val restoring: MutableState<Boolean>,
    private val workshopState: State<WorkshopState>,
    private val latestCamera: State<Camera>,
    private val previousOrientationViewport: MutableState<List<Double>?>,
) : FlowCollector<Triple<Boolean, Int, Int>> {
    override suspend fun emit(value: Triple<Boolean, Int, Int>) {
        val (scrolling, scrollX, scrollY) = value
        // Scrolling while restoring is treated as programmatic, so it never sets the flag and
        // never produces a camera update.
        if (scrolling && !restoring.value) {
            user.element = true
        }
        // Only the first idle sample after a user scroll acts. Clearing the flag makes later idle
        // samples do nothing.
        if (!scrolling && user.element && !restoring.value) {
            user.element = false
            // Pixels become dp, e.g. a scroll of 300 px at density 2.0 gives 150.0.
            val nextX = scrollX / density.density.toDouble()
            val nextY = scrollY / density.density.toDouble()
            // Skips the update if the controller's document or view no longer matches the captured
            // state. It also skips when both axes moved 0.5 dp or less, e.g. camera x 150.2
            // against 150.5.
            if (controller.state.value.document.id == workshopState.value.document.id &&
                controller.state.value.view == workshopState.value.view &&
                (abs(nextX - latestCamera.value.x) > 0.5 || abs(nextY - latestCamera.value.y) > 0.5)
            ) {
                // copy keeps every camera field except x and y.
                manualCamera(
                    controller,
                    workshopState,
                    previousOrientationViewport,
                    latestCamera.value.copy(x = nextX, y = nextY),
                )
            }
        }
    }
}
