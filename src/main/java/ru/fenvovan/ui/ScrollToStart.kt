/*
 * Suspends while the scroll state jumps to offset zero without animation.
 */
package ru.fenvovan.ui

import androidx.compose.foundation.ScrollState

internal suspend fun scrollToStart(scroll: ScrollState) {
    scroll.scrollTo(0)
}
