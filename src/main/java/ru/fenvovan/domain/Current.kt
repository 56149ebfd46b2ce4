package ru.fenvovan.domain

import kotlinx.serialization.Serializable

/** Electric current in amperes (A). */
@Serializable
data class Current(val si: Double)
