package ru.fenvovan.domain

import kotlinx.serialization.Serializable

/**
 * A component placed in a circuit. `parameters` only holds explicitly set values;
 * missing keys fall back to the component definition's default via [value].
 * [label] defaults to [id].
 */
@Serializable
data class ComponentInstance(
    val id: String,
    val typeId: String,
    val parameters: Map<String, Double> = emptyMap(),
    /** Id of the actuator linked to this component, if any. */
    val actuatorId: String? = null,
    val label: String = id,
) {
    /** Effective parameter value: the set value, else the catalog default, else 0.0. */
    fun value(key: String): Double =
        parameters[key] ?: ComponentCatalog.get(typeId)?.parameters?.get(key)?.default ?: 0.0

    /**
     * References the pin by this instance's id, never its label, so the reference stays valid when
     * the label is edited; pinId is not checked.
     */
    fun pin(pinId: String): PinRef = PinRef(id, pinId)
}
