/*
 * Holds an objective and ordered steps, and works out progress and check readiness from the step
 * statuses.
 */
package ru.fenvovan.ui

internal data class LessonPlan(
    val objective: String,
    val steps: List<LessonPlanStep>,
) {
    /**
     * With no CURRENT step this falls back to the last index; an empty list gives -1, so current
     * then throws.
     */
    val currentIndex: Int get() = steps.indexOfFirst { it.status == LessonPlanStatus.CURRENT }.let { if (it < 0) steps.lastIndex else it }
    val current: LessonPlanStep get() = steps[currentIndex]
    val completedCount: Int get() = steps.count { it.status == LessonPlanStatus.DONE }
    val readyToCheck: Boolean get() = current.action == LessonPlanAction.CHECK
}
