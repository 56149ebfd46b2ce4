package ru.fenvovan.domain

import kotlinx.serialization.Serializable

/** Ссылка на вывод конкретного размещённого компонента. */
@Serializable
data class PinRef(val componentId: String, val pinId: String) {
    /**
     * Prints as componentId.pinId: component R1, pin 2 gives "R1.2".
     */
    override fun toString() = "$componentId.$pinId"
}
