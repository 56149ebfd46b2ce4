/*
 * Serializable summary of a pack validation run.
 */
package ru.fenvovan.assessment

import kotlinx.serialization.Serializable

@Serializable
data class PackValidationReport(
    val lessonCount: Int,
    val fixturesExecuted: Int,
    val issues: List<String>,
) {
    /**
     * Zero executed fixtures fails even with no issues.
     */
    val passed: Boolean get() = fixturesExecuted > 0 && issues.isEmpty()
}
