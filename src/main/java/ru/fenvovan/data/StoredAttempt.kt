package ru.fenvovan.data

import kotlinx.serialization.Serializable
import ru.fenvovan.domain.Measurement

/**
 * Полный снимок попытки.
 */
@Serializable
data class StoredAttempt(
    val id: String,
    val lessonId: String,
    val lessonVersion: Int,
    val moduleId: String = lessonId.substringBefore('-'),
    val seed: Int = 0,
    val events: List<String> = emptyList(),
    val hintsUsed: Int = 0,
    val solutionRevealed: Boolean = false,
    val measurements: List<Measurement> = emptyList(),
    val prediction: String = "",
    val passed: Boolean = false,
    val transfer: Boolean = false,
    val hypothesis: String? = null,
    val reportJson: String? = null,
    val updatedAt: Long = 0L,
)
