/*
 * Pairs a revision number with a flag for whether the lamp is at zero.
 */
package ru.fenvovan.presentation

data class TravellerBaseline(val revision: Long, val lampAtZero: Boolean)
