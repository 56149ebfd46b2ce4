/*
 * Bundles everything enlargeOverview needs into a () -> Unit callback, so the enlargement can be
 * handed to a click handler and run later.
 */
package ru.fenvovan.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import kotlin.jvm.internal.Ref
import ru.fenvovan.domain.Camera
import ru.fenvovan.domain.ComponentInstance
import ru.fenvovan.domain.PinRef
import ru.fenvovan.domain.ViewLayout
import ru.fenvovan.presentation.DiagramContact
import ru.fenvovan.presentation.WorkshopController
import ru.fenvovan.presentation.WorkshopState

/**
 * Plain values such as zoom, origin and viewport sizes are fixed when the action is built. The
 * State, MutableState and LongRef fields are holders whose contents may change before invoke runs.
 */
internal class  EnlargeOverviewAction(
    private val lookup: DiagramContact?,
    private val suggestedPin: PinRef?,
    private val controlCue: String?,
    private val state: State<WorkshopState>,
    private val componentIndex: Map<String, ComponentInstance>,
    private val camera: Camera,
    private val inset: Double,
    private val viewportW: Double,
    private val viewportH: Double,
    private val controller: WorkshopController,
    private val renderShift: Ref.LongRef,
    private val layout: ViewLayout,
    private val originX: Double,
    private val originY: Double,
    private val zoom: Float,
    private val dragPreview: MutableState<Pair<String, Offset>?>,
    private val previousOrientationViewport: MutableState<List<Double>?>,
) : () -> Unit {
    override fun invoke() {
        // Arguments are positional, and several adjacent ones are Doubles, so reordering them here
        // would still compile.
        enlargeOverview(lookup, suggestedPin, controlCue, state, componentIndex, camera, inset, viewportW, viewportH, controller, renderShift, layout, originX, originY, zoom, dragPreview, previousOrientationViewport)
    }
}
