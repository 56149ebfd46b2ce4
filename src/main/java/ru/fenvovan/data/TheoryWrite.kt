/*
 * Pairs the row to store with the damaged previous payload, which prepareWrite fills only after a
 * backup recovery.
 */
package ru.fenvovan.data

data class TheoryWrite(
    val entity: TheoryEntity,
    val damagedOriginal: String? = null
)
