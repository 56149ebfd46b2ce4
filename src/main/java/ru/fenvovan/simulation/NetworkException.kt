/*
 * Checked exception carrying only a message, thrown by the network solver.
 */
package ru.fenvovan.simulation

class NetworkException(message: String) : Exception(message)
