package ru.fenvovan.domain

import kotlinx.serialization.Serializable

/** Вывод компонента: id, подпись (по умолчанию равна id) и точка привязки ([anchor]). */
@Serializable
data class PinDefinition(
    val id: String,
    val label: String = id,
    val anchor: Point,
)
