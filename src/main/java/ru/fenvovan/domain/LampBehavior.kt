/*
 * Turns a lamp's power into a LampState by its share of nominal power.
 */
package ru.fenvovan.domain

/** Порог переводит фактическую мощность в визуальное состояние. */
object LampBehavior {
    const val DARK_RATIO = 0.02
    const val ON_RATIO = 0.4

    fun classify(power: Double, nominalPower: Double): LampState {
        val ratio = power / nominalPower
        return when {
            // E.g. 2 of 100 gives 0.02, which is not below DARK_RATIO, so DIM.
            ratio < DARK_RATIO -> LampState.DARK
            ratio < ON_RATIO -> LampState.DIM
            else -> LampState.ON
        }
    }
}
