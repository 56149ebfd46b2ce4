/*
 * Serializable holder for an optional circuit revision, which is null when absent from input.
 */
package ru.fenvovan.presentation

import kotlinx.serialization.Serializable

@Serializable
internal data class CheckedRevision(val circuitRevision: Long? = null)
