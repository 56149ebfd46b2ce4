/*
 * Holds one stored project record: its JSON snapshot, optional backup JSON, timestamps and lesson
 * links.
 */
package ru.fenvovan.data

data class ProjectEntity(
    val id: String, val title: String, val snapshotJson: String, val backupJson: String?, val updatedAt: Long,
    val deletedAt: Long?, val lessonId: String?,
    val activeAttemptId: String? = null,
    val alternateVariant: Boolean? = null,
)
