/*
 * Records one submitted answer to a question with its outcome flags.
 */
package ru.fenvovan.domain

import kotlinx.serialization.Serializable

/**
 * Decoding fills a missing helpUsed with false; all other fields are required.
 */
@Serializable
data class TheoryAnswerRecord(
    val questionId: String,
    val unitId: String,
    val answer: String,
    val correct: Boolean,
    val safetyCritical: Boolean,
    val helpUsed: Boolean = false,
    val submittedAt: Long
)
