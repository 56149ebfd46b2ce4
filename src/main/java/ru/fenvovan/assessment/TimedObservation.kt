/*
 * Records one evaluated scenario step, its expected controls, status and remaining hold seconds.
 */
package ru.fenvovan.assessment

import ru.fenvovan.content.AssessmentStep

data class TimedObservation(
    val step: AssessmentStep,
    val sourceIndex: Int,
    val controls: Map<String, Boolean>,
    val status: TimedStatus,
    val remainingSeconds: Double = 0.0
)
