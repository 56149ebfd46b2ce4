/*
 * Bundles a circuit document with boolean controls by key, an optional lesson, an active attempt
 * and an instrument state string.
 */
package ru.fenvovan.data

import kotlinx.serialization.Serializable
import ru.fenvovan.domain.CircuitDocument

/**
 * When decoding, absent fields take their defaults: an empty controls map, and null for the rest.
 */
@Serializable
data class ProjectSnapshot(
    val document: CircuitDocument,
    val controls: Map<String, Boolean> = emptyMap(),
    val lessonId: String? = null,
    val activeAttemptId: String? = null,
    val instrumentStateJson: String? = null,
)
