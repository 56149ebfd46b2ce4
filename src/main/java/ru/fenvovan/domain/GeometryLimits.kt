package ru.fenvovan.domain

/** Единые ограничения координат и масштаба камеры. */
object GeometryLimits {
    const val MAX_COORDINATE_DP = 10_000.0
    /**
     * The zoom bounds span a 40x range, from 0.1 to 4.0.
     */
    const val MIN_CAMERA_ZOOM = 0.1
    const val MAX_CAMERA_ZOOM = 4.0
}
