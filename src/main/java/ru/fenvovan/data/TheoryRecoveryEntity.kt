/*
 * Holds a captured payload string, its capture time and an id that defaults to zero.
 */
package ru.fenvovan.data

data class TheoryRecoveryEntity(
    val id: Long = 0L,
    val payload: String,
    val capturedAt: Long
)
