/*
 * Stores an optional active theory session, past attempts and a schema version.
 */
package ru.fenvovan.domain

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode to it.
 */
@Serializable
data class TheoryLedger(
    val active: TheorySession? = null,
    val attempts: List<TheoryAttempt> = emptyList(),
    val schemaVersion: Int = 1
)
