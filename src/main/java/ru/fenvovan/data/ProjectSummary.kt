/*
 * Summarizes a project by id, title and update time, with nullable lesson, attempt and variant.
 */
package ru.fenvovan.data

data class ProjectSummary(
    val id: String, val title: String, val updatedAt: Long,
    val lessonId: String?, val activeAttemptId: String? = null,
    val alternateVariant: Boolean? = null,
)
