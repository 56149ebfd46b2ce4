/*
 * Serializable pair of double coordinates; either one left out when decoding defaults to zero.
 */
package ru.fenvovan.domain

import kotlinx.serialization.Serializable

@Serializable data class Point(val x: Double = 0.0, val y: Double = 0.0)
