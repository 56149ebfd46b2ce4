/*
 * Serializable test scenario with an optional power state, initial control states keyed by name,
 * and ordered assessment steps.
 */
package ru.fenvovan.content

import kotlinx.serialization.Serializable

@Serializable
data class TestScenario(
    val id: String,
    val title: String,
    val powerOn: Boolean = true,
    val initialControls: Map<String, Boolean> = emptyMap(),
    val steps: List<AssessmentStep>,
)
