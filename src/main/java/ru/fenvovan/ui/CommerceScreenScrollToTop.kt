package ru.fenvovan.ui

import androidx.compose.foundation.ScrollState

// Scrolls the screen back to its top.
internal suspend fun ScrollState.scrollToTop() {
    // Jumps without animation, unlike animateScrollTo; suspends until the scroll is applied.
    scrollTo(0)
}
