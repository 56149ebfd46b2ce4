package ru.fenvovan.data

import kotlinx.serialization.Serializable

/**
 * Признак альтернативного варианта; по умолчанию не задан.
 */
@Serializable
internal data class VariantIndex(
    val alternateVariant: Boolean? = null,
)
