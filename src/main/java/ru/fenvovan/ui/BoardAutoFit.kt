package ru.fenvovan.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Offset
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import ru.fenvovan.domain.Camera
import ru.fenvovan.domain.ComponentInstance
import ru.fenvovan.domain.EditorCommand
import ru.fenvovan.domain.ViewLayout
import ru.fenvovan.presentation.WorkshopController
import ru.fenvovan.presentation.WorkshopState

/**
 * Waits for the viewport to settle, then decides whether to replace this view's camera with one
 * from fitCamera. It sends EditorCommand.SetCamera only when the fitted camera differs from the
 * current one. On every path that does not fit, it may still mark the initial view as handled.
 */
internal suspend fun autoFitCamera(
    camera: Camera,
    layout: ViewLayout,
    viewportW: Double,
    viewportH: Double,
    ime: Int,
    hostIsLandscape: Boolean,
    controller: WorkshopController,
    revealedLayoutReset: Boolean,
    focusRequest: String?,
    initialHandled: MutableState<Boolean>,
    previousOrientationViewport: MutableState<List<Double>?>,
    state: State<WorkshopState>,
    inset: Double,
    originX: Double,
    originY: Double,
    zoom: Float,
    componentIndex: Map<String, ComponentInstance>,
    renderShift: Ref.LongRef,
    dragPreview: MutableState<Pair<String, Offset>?>,
) {
    // Auto-fit also runs when the host orientation changes, so a camera set up
    // for one orientation does not hide parts in the other.
    val unsavedStartupView = !isInitialHandled(initialHandled) &&
        camera == Camera() &&
        layout.viewRevision == 0L
    // Evaluated before the delay, so it reflects previousOrientationViewport as it was on entry,
    // before the list is rewritten below.
    val autoFitActive = ownsAutomaticCamera(camera, previousOrientationViewport)
    // Fitting needs both sides above 80 and no IME inset; a tiny or keyboard-shrunk viewport would
    // yield a misleading fit.
    if (viewportW > 80.0 && viewportH > 80.0 && ime == 0) {
        // Let the layout settle before fitting.
        delay(250)
        // Wait for one more frame before measuring.
        withFrameNanos {}
        // The list holds width, height and a landscape flag (1.0 or 0.0). For example, a stored
        // flag of 0.0 and hostIsLandscape true gives orientationChanged true. With no stored list,
        // previousLandscape is null and no change is reported.
        val previous = previousOrientationViewport.value?.getOrNull(2)
        val previousLandscape = previous?.let { it == 1.0 }
        // Only the width is compared, so a change in height alone still counts as the same
        // viewport.
        val sameViewport = previousOrientationViewport.value?.getOrNull(0) == viewportW
        val orientationChanged = previousLandscape != null &&
            previousLandscape != hostIsLandscape
        // The first three entries are replaced, and anything stored after them is kept by drop(3).
        previousOrientationViewport.value = listOf(
            viewportW,
            viewportH,
            if (hostIsLandscape) 1.0 else 0.0,
        ) + previousOrientationViewport.value.orEmpty().drop(3)
        // The fit counts as settled unless auto-fit is active and the width differs from the
        // stored one.
        val autoFitSettled = !autoFitActive || sameViewport
        if (revealedLayoutReset || orientationChanged ||
            ((unsavedStartupView || !autoFitSettled) && focusRequest == null)
        ) {
            val s = controller.state.value
            // An in-progress connection or probe pick blocks fitting, except when the orientation
            // changed.
            if (state.value.document.components.isEmpty() ||
                (!orientationChanged && (s.connecting != null || s.probePicking != 0)) ||
                // Skip when the controller state no longer matches the composed state.
                s.document.id != state.value.document.id ||
                s.view != state.value.view ||
                s.document.layout(state.value.view).viewRevision !=
                layout.viewRevision ||
                s.document.layout(state.value.view).camera != camera
            ) {
                // A camera or revision that differs from the defaults counts as an existing view,
                // so startup is marked handled. A pristine default view stays unhandled, so a
                // later call can still fit it.
                if (!isInitialHandled(initialHandled) &&
                    (camera != Camera() || layout.viewRevision != 0L)
                ) {
                    setInitialHandled(initialHandled, true)
                }
                return
            }
            val fitted = fitCamera(
                inset,
                viewportW,
                viewportH,
                state,
                layout,
                originX,
                originY,
                zoom,
                componentIndex,
                renderShift,
                dragPreview,
            )
            setInitialHandled(initialHandled, true)
            trackAutomatic(
                previousOrientationViewport,
                fitted,
            )
            // Skipping an identical camera avoids issuing a redundant command.
            if (fitted != camera) {
                controller.command(
                    EditorCommand.SetCamera(
                        state.value.view,
                        fitted,
                    ),
                )
            }
        } else if (!isInitialHandled(initialHandled) &&
            (camera != Camera() || layout.viewRevision != 0L)
        ) {
            // No fit was needed here, but a non-default camera still ends the startup phase.
            setInitialHandled(initialHandled, true)
        }
    } else if (!isInitialHandled(initialHandled) &&
        (camera != Camera() || layout.viewRevision != 0L)
    ) {
        // Same rule as above, applied when the viewport is too small or the IME is showing.
        setInitialHandled(initialHandled, true)
    }
}
