/*
 * Carries a project id plus an optional title or error, each null unless given.
 */
package ru.fenvovan.presentation

data class ProjectOpening(val id: String, val title: String? = null, val error: String? = null)
