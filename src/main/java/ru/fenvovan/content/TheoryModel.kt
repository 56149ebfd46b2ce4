/*
 * Two builders turn flat argument lists into TheoryQuestion values, so content stays compact.
 */
package ru.fenvovan.content

import ru.fenvovan.domain.TheoryStage

/**
 * The correct option comes first, with id "correct", and reuses the explanation as its reason;
 * options "a" and "b" carry their own reasons.
 */
fun tq(
    id: String,
    stage: TheoryStage,
    prompt: String,
    correct: String,
    wrong1: String,
    why1: String,
    wrong2: String,
    why2: String,
    explanation: String,
    critical: Boolean = false
) = TheoryQuestion(
    id = id,
    stage = stage,
    prompt = prompt,
    options = listOf(
        TheoryOption("correct", correct, explanation),
        TheoryOption("a", wrong1, why1),
        TheoryOption("b", wrong2, why2)
    ),
    correctOptionId = "correct",
    explanation = explanation,
    safetyCritical = critical
)

/**
 * Sets numeric instead of options, with a tolerance of 0.01 unless one is given.
 */
fun tn(
    id: String,
    stage: TheoryStage,
    prompt: String,
    expected: Double,
    unit: String,
    explanation: String,
    tolerance: Double = 0.01
) = TheoryQuestion(
    id = id,
    stage = stage,
    prompt = prompt,
    numeric = TheoryNumeric(expected, unit, tolerance),
    explanation = explanation
)
