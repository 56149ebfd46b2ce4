/*
 * Outcome of an edit: the resulting document, or a rejection message.
 */
package ru.fenvovan.domain

sealed interface EditResult {
    data class Applied(val document: CircuitDocument) : EditResult
    data class Rejected(val message: String) : EditResult
}
