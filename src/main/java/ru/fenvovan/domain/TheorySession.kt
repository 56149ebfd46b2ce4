/*
 * Serializable record of one theory session: its stage, chosen unit and question ids, option
 * orders keyed by string, start time, content version, answers and help flag.
 */
package ru.fenvovan.domain

import kotlinx.serialization.Serializable

@Serializable
data class TheorySession(
    val id: String,
    val stage: TheoryStage,
    val unitIds: List<String>,
    val questionIds: List<String>,
    val optionOrders: Map<String, List<String>>,
    val startedAt: Long,
    val contentVersion: Int = 1,
    val answers: List<TheoryAnswerRecord> = emptyList(),
    val helpUsed: Boolean = false
)
