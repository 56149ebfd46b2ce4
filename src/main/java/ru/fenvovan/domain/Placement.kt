/*
 * Serializable position with x, y and an integer rotation; any field missing from decoded input
 * becomes zero.
 */
package ru.fenvovan.domain

import kotlinx.serialization.Serializable

@Serializable data class Placement(val x: Double = 0.0, val y: Double = 0.0, val rotation: Int = 0)
