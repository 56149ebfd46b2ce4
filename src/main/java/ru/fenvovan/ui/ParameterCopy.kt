/*
 * Pairs a parameter name with a description of its purpose.
 */
package ru.fenvovan.ui

internal data class ParameterCopy(val name: String, val purpose: String)
