package ru.fenvovan.ui

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

internal suspend fun revealDetailsOnExpand(
    detailRequester: BringIntoViewRequester,
    revealDetails: MutableState<Boolean>,
    expanded: MutableState<Boolean>,
) {
    // Scroll only after an expand that asked for it.
    if (!revealDetails.value || !expanded.value) return
    // Wait one frame so the expanded details are laid out before scrolling to them.
    withFrameNanos {}
    detailRequester.bringIntoView()
    // Cleared so later runs skip scrolling until the next expand.
    revealDetails.value = false
}
