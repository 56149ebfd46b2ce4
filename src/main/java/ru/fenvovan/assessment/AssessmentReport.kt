/*
 * Holds an assessment's result as a serializable value: pass flag, scenario observations, failed
 * constraints and a summary.
 */
package ru.fenvovan.assessment

import kotlinx.serialization.Serializable

/**
 * Input lacking the three defaulted fields still decodes, with physicalPassed left null.
 */
@Serializable
data class AssessmentReport(
    val passed: Boolean,
    val observations: List<ScenarioObservation>,
    val constraintFailures: List<String>,
    val summary: String,
    val evidenceMissing: List<String> = emptyList(),
    val circuitRevision: Long = 0L,
    val physicalPassed: Boolean? = null
)
