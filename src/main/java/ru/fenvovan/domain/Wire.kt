/*
 * Serializable wire joining two pin references; color defaults to brown when absent.
 */
package ru.fenvovan.domain

import kotlinx.serialization.Serializable

@Serializable
data class Wire(
    val id: String,
    val from: PinRef,
    val to: PinRef,
    val color: String = "brown"
)
