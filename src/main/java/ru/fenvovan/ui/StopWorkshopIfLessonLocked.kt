/*
 * Stops the workshop when its current lesson is not accessible under the user's current access.
 * The check runs only on the workshop route, only when no project is opening and only when not all
 * lessons are unlocked.
 */
package ru.fenvovan.ui

import androidx.compose.runtime.State

import ru.fenvovan.presentation.CommerceController
import ru.fenvovan.presentation.CourseAccess
import ru.fenvovan.presentation.WorkshopController
import ru.fenvovan.presentation.WorkshopState

internal fun stopWorkshopIfLessonLocked(
    allLessonsUnlocked: Boolean,
    route: String,
    controller: WorkshopController,
    state: State<WorkshopState>,
    commerce: CommerceController
) {
    if (state.value.opening == null &&
        !allLessonsUnlocked &&
        route == "workshop"
    ) {
        // With no lesson loaded nothing is checked, so sessions without a lesson keep running.
        state.value.lesson?.id?.let { lessonId ->
            if (!CourseAccess.lesson(lessonId, commerce.hasCurrentAccess(), false)) {
                controller.stop()
            }
        }
    }
}
