/*
 * Builds learner evidence from a state snapshot and scores it with RealAssessmentEngine wrapped
 * around the controller's engine.
 */
package ru.fenvovan.presentation

import ru.fenvovan.assessment.AssessmentReport
import ru.fenvovan.assessment.LearnerEvidence
import ru.fenvovan.assessment.RealAssessmentEngine
import ru.fenvovan.content.LessonDefinition

internal suspend fun WorkshopController.evaluate(definition: LessonDefinition, s: WorkshopState): AssessmentReport =
    RealAssessmentEngine(engine).evaluateWithEvidence(definition, s.document, LearnerEvidence(s.prediction, s.measurements, s.hypothesis, s.repaired, s.repairRevision, s.events, s.runtime.tripped))
