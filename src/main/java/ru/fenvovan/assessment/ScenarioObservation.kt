/*
 * Serializable record of one scenario's outcome: pass flag, assertion and measurement
 * observations, and optional failure text.
 */
package ru.fenvovan.assessment

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import ru.fenvovan.domain.Measurement

@Serializable
data class ScenarioObservation(
    val scenarioId: String,
    val title: String,
    val passed: Boolean,
    val assertions: List<AssertionObservation>,
    val measurements: List<Measurement> = emptyList(),
    val failure: String? = null,
    @Transient val practiceEvents: List<String> = emptyList(),
)
