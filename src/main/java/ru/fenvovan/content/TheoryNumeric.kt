/*
 * A serializable numeric answer: the expected value, its unit and the allowed tolerance.
 */
package ru.fenvovan.content

import kotlinx.serialization.Serializable

@Serializable
data class TheoryNumeric(
    val expected: Double,
    val unit: String,
    val tolerance: Double = 0.01
)
