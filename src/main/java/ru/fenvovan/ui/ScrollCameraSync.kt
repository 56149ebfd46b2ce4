/*
 * Turns both scroll positions and their in-progress flags into one flow of snapshots. It collects
 * that flow with ScrollCameraCollector until the calling coroutine is cancelled.
 */
package ru.fenvovan.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.Density
import kotlin.jvm.internal.Ref
import ru.fenvovan.domain.Camera
import ru.fenvovan.presentation.WorkshopController
import ru.fenvovan.presentation.WorkshopState

internal suspend fun scrollCameraSync(
    ime: Int,
    revealedLayoutReset: Boolean,
    scrollX: ScrollState,
    scrollY: ScrollState,
    density: Density,
    controller: WorkshopController,
    restoring: MutableState<Boolean>,
    workshopState: State<WorkshopState>,
    latestCamera: State<Camera>,
    previousOrientationViewport: MutableState<List<Double>?>,
) {
    // Returns at once, doing no syncing, while the keyboard inset is positive or
    // revealedLayoutReset is set.
    if (ime > 0 || revealedLayoutReset) return

    // A new flag is made for each call, so a scroll left half-finished by an earlier run is not
    // carried over.
    val user = Ref.BooleanRef()
    snapshotFlow {
        // snapshotFlow emits again whenever a state read here changes, and skips a result equal to
        // the one before.
        Triple(scrollX.isScrollInProgress || scrollY.isScrollInProgress, scrollX.value, scrollY.value)
    }.collect(
        ScrollCameraCollector(
            user,
            density,
            controller,
            restoring,
            workshopState,
            latestCamera,
            previousOrientationViewport,
        ),
    )
}
