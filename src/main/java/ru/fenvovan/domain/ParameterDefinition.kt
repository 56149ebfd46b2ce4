package ru.fenvovan.domain

import kotlinx.serialization.Serializable

/** Параметр компонента: дефолт + допустимый диапазон + единица. */
@Serializable
data class ParameterDefinition(
    val default: Double,
    val min: Double,
    val max: Double,
    val unit: String,
)
