/*
 * Declares the default continuity threshold of 30 ohms as a compile-time constant.
 */
package ru.fenvovan.simulation

const val DEFAULT_CONTINUITY_THRESHOLD_OHMS = 30.0
