/*
 * One lesson step's text, status and action, plus optional target, control value, seconds and
 * contact lookup that default to null.
 */
package ru.fenvovan.ui

import ru.fenvovan.presentation.DiagramContact

internal data class LessonPlanStep(
    val id: String,
    val title: String,
    val detail: String,
    val status: LessonPlanStatus,
    val action: LessonPlanAction,
    val actionLabel: String,
    val targetId: String? = null,
    val controlValue: Boolean? = null,
    val seconds: Double? = null,
    val lookup: DiagramContact? = null,
)
