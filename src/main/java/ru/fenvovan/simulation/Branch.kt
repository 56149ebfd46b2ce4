/*
 * An edge between two pins with a resistance, an EMF that defaults to zero, and a source flag.
 */
package ru.fenvovan.simulation

import ru.fenvovan.domain.PinRef

data class Branch(
    val id: String,
    val from: PinRef,
    val to: PinRef,
    val resistance: Double,
    val emf: Double = 0.0,
    val source: Boolean = false
)
