/*
 * Holds a serializable circuit of components, wires and per-view layouts, with lookups that find
 * components by id, check pin references against each component's catalog type, and supply an
 * empty layout for any view missing from the map.
 */
package ru.fenvovan.domain

import kotlinx.serialization.Serializable

@Serializable
data class CircuitDocument(
    val id: String = "untitled",
    val schemaVersion: Int = 1,
    val circuitRevision: Long = 0,
    val modelProfile: ModelProfile = ModelProfile.DC_RESISTIVE,
    val components: List<ComponentInstance> = emptyList(),
    val wires: List<Wire> = emptyList(),
    val layouts: Map<ViewKind, ViewLayout> = ViewKind.entries.associateWith { ViewLayout() },
    val title: String = "Новая цепь",
) {
    // With duplicate ids the first matching component wins; no match gives null.
    fun component(id: String): ComponentInstance? = components.firstOrNull { it.id == id }

    fun hasPin(pin: PinRef): Boolean {
        val component = component(pin.componentId) ?: return false
        // False when the component's typeId is unknown to ComponentCatalog or declares no such pin
        // id.
        return ComponentCatalog.get(component.typeId)?.pins?.any { it.id == pin.pinId } == true
    }

    // Covers maps deserialized without an entry for this view.
    fun layout(view: ViewKind): ViewLayout = layouts[view] ?: ViewLayout()
}
