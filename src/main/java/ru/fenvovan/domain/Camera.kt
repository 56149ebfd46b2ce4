/*
 * Serializable camera state holding position, zoom and an automatic flag, defaulting to origin at
 * zoom 1.
 */
package ru.fenvovan.domain

import kotlinx.serialization.Serializable

@Serializable
data class Camera(
    val x: Double = 0.0,
    val y: Double = 0.0,
    val zoom: Double = 1.0,
    val automatic: Boolean = true,
)
