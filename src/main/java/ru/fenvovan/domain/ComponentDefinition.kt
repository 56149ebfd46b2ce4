/*
 * Holds the serializable definition of one component type: its pins, electrical model and
 * parameters.
 */
package ru.fenvovan.domain

import kotlinx.serialization.Serializable

/**
 * When omitted, symbol, mounting graphic and documentation key all default to typeId, so a single
 * id can name all three.
 */
@Serializable
public data class ComponentDefinition(
    val typeId: String,
    val label: String,
    val pins: List<PinDefinition>,
    val electricalModel: ElectricalModel,
    val parameters: Map<String, ParameterDefinition> = emptyMap(),
    val schemaVersion: Int = 1,
    val symbol: String = typeId,
    val mountingGraphic: String = typeId,
    val documentationKey: String = typeId,
    val description: String = "",
)
