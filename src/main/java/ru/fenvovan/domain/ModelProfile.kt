/*
 * Selects which simulation rules a document uses.
 */
package ru.fenvovan.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ModelProfile { DC_RESISTIVE, AC_SINGLE_PHASE_RESISTIVE_RMS }
