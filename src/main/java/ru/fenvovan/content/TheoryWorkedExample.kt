/*
 * Serializable worked example: title, given data, ordered solution steps, and result.
 */
package ru.fenvovan.content

import kotlinx.serialization.Serializable

@Serializable
data class TheoryWorkedExample(
    val title: String,
    val given: String,
    val steps: List<String>,
    val result: String,
)
