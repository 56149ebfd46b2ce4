/*
 * Holds one identified option's text and the feedback string paired with it.
 */
package ru.fenvovan.content

import kotlinx.serialization.Serializable

/**
 * The kotlinx.serialization plugin generates its serializer from these three properties.
 */
@Serializable
data class TheoryOption(
    val id: String,
    val text: String,
    val feedback: String,
)
