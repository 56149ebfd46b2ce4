/*
 * Serializable id and display-label pair, used by Hypotheses to list each known hypothesis.
 */
package ru.fenvovan.assessment

import kotlinx.serialization.Serializable

@Serializable
data class HypothesisOption(val id: String, val label: String)
