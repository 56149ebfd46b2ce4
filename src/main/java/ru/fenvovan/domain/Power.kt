/*
 * Serializable wrapper for one double, si, which has no default, so decoded input must contain it.
 */
package ru.fenvovan.domain

import kotlinx.serialization.Serializable

@Serializable data class Power(val si: Double)
