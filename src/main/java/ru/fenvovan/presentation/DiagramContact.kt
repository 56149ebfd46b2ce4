/*
 * Tracks which pins of one diagram view have been identified by matching a per-pin event string
 * against the workshop's recorded events.
 */
package ru.fenvovan.presentation

import ru.fenvovan.domain.PinRef
import ru.fenvovan.domain.ViewKind

data class DiagramContact(
    val view: ViewKind,
    val pins: List<PinRef>,
) {
    val viewName: String get() = if (view == ViewKind.MOUNTING) "" else ""

    fun event(pin: PinRef): String = "identified:${view.name}:${pin.componentId}:${pin.pinId}"

    fun remaining(s: WorkshopState): List<PinRef> = pins.filterNot { s.events.contains(event(it)) }
}
