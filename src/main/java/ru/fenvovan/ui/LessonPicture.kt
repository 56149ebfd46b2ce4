/*
 * Groups a picture's key, caption and focus text into one value.
 */
package ru.fenvovan.ui

private data class LessonPicture(
    val key: String,
    val caption: String,
    val focus: String,
)
