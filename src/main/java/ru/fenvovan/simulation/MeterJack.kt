/*
 * Serializable enum with two meter jack constants, V and A.
 */
package ru.fenvovan.simulation

import kotlinx.serialization.Serializable

@Serializable
enum class MeterJack {
    V,
    A
}
