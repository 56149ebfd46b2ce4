package ru.fenvovan.domain

import kotlinx.serialization.Serializable

/** Duration in seconds (s). */
@Serializable
data class Duration(val seconds: Double)
