package ru.fenvovan.assessment

import kotlinx.serialization.Serializable
import ru.fenvovan.domain.Measurement

/**
 * The learner's own evidence.
 */
@Serializable
data class LearnerEvidence(
    val prediction: String = "",
    val measurements: List<Measurement> = emptyList(),
    val hypothesis: String = "",
    val repaired: Boolean = false,
    val repairRevision: Long? = null,
    val events: List<String> = emptyList(),
    val tripped: Set<String> = emptySet()
)
