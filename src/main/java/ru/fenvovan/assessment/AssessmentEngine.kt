/*
 * Declares a suspending evaluation of a candidate circuit document against a lesson, producing an
 * AssessmentReport.
 */
package ru.fenvovan.assessment

import ru.fenvovan.content.LessonDefinition
import ru.fenvovan.domain.CircuitDocument

interface AssessmentEngine {
    suspend fun evaluate(lesson: LessonDefinition, candidate: CircuitDocument): AssessmentReport
}
