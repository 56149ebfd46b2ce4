/*
 * Scrolls to the answer feedback, but only when there is a recorded answer or a non-empty field
 * error to show.
 */
package ru.fenvovan.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState
import ru.fenvovan.domain.TheoryAnswerRecord

suspend fun scrollToFeedback(
    answer: TheoryAnswerRecord?,
    feedback: BringIntoViewRequester,
    scroll: ScrollState,
    fieldError: MutableState<String>
) {
    if (answer == null && fieldError.value.isEmpty()) return
    feedback.bringIntoView()
    // This runs after bringIntoView, so the screen ends scrolled fully to the bottom.
    scroll.animateScrollTo(scroll.maxValue)
}
