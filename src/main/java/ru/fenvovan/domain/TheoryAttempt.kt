/*
 * Serializable record of one theory attempt: stage, units, content version, times, answers and
 * pass result.
 */
package ru.fenvovan.domain

import kotlinx.serialization.Serializable

/**
 * Because calendarCompletedAt has a default, decoding accepts input that omits it.
 */
@Serializable
data class TheoryAttempt(
    val id: String,
    val stage: TheoryStage,
    val unitIds: List<String>,
    val contentVersion: Int,
    val startedAt: Long,
    val completedAt: Long,
    val answers: List<TheoryAnswerRecord>,
    val passed: Boolean,
    val calendarCompletedAt: Long? = null,
)
