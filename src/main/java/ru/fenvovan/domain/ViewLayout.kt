package ru.fenvovan.domain

import kotlinx.serialization.Serializable

/**
 * Раскладка графа одного типа [ViewKind].
 *
 * Содержит только ВИД: где предмет на плоскости, какой маршрут у провода, где камера.
 */
@Serializable
data class ViewLayout(
    /** Размещение предметов по их идентификатору. */
    val placements: Map<String, Placement> = emptyMap(),

    /** Точки маршрута провода по идентификатору провода. */
    val wireRoutes: Map<String, List<Point>> = emptyMap(),

    /** Состояние камеры в этом виде. */
    val camera: Camera = Camera(),

    /** Версия этой раскладки. */
    val viewRevision: Long = 0,
)
