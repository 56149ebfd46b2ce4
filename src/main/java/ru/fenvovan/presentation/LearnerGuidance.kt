/*
 * Gives a top-level function that passes the document and required measurement to LessonGuidance
 * and returns its instruction text unchanged.
 */
package ru.fenvovan.presentation

import ru.fenvovan.assessment.RequiredMeasurement
import ru.fenvovan.domain.CircuitDocument

fun measurementInstruction(document: CircuitDocument, required: RequiredMeasurement): String =
    LessonGuidance.measurementInstruction(document, required)
