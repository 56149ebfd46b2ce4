/*
 * Serializable fault case record; TestScenario must also be serializable, since evidence entries
 * nest it.
 */
package ru.fenvovan.content

import kotlinx.serialization.Serializable

@Serializable
data class FaultCase(
    val kind: String,
    val target: String,
    val seed: Long,
    val supportedHypotheses: List<String>,
    val observabilityEvidence: List<TestScenario>,
    val repairInstruction: String
)
