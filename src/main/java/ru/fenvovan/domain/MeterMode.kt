/*
 * Five serializable meter modes, which kotlinx.serialization writes and reads by constant name.
 */
package ru.fenvovan.domain

import kotlinx.serialization.Serializable

@Serializable
enum class MeterMode {
    V_DC,
    V_AC,
    A,
    OHM,
    CONTINUITY
}
