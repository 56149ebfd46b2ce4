/*
 * Serializable module record holding a title and ordered lists of prerequisite and lesson ids.
 */
package ru.fenvovan.content

import kotlinx.serialization.Serializable

@Serializable
data class CourseModule(
    val id: String,
    val title: String,
    val prerequisites: List<String>,
    val lessonIds: List<String>
)
