/*
 * Adds version-2 competency case questions to theory units: caseChoice and caseNumber build those
 * questions, and withCompetencyCases attaches them to each unit.
 */
package ru.fenvovan.content

import ru.fenvovan.domain.TheoryStage

fun withCompetencyCases(units: List<TheoryUnit>): List<TheoryUnit> {
    val cases = foundationCaseQuestions() + residentialCaseQuestions()
    // The key sets must match exactly, so a unit without cases, or cases for an unknown id, throws
    // IllegalArgumentException; this means getValue below never fails.
    require(cases.keys == units.map { it.id }.toSet()) {
        "Каждой теме нужны самостоятельные случаи"
    }

    return units.map { unit ->
        unit.copy(questions = unit.questions + cases.getValue(unit.id), version = 2)
    }
}

/**
 * The question text is the given part and the ask part, separated by a blank line.
 */
fun caseChoice(
    id: String,
    stage: TheoryStage,
    given: String,
    ask: String,
    correct: String,
    wrong1: String,
    wrong2: String,
    explanation: String,
    critical: Boolean
) = tq(id, stage, "$given\n\n$ask", correct, wrong1, explanation, wrong2, explanation, explanation, critical)
    .copy(introducedInVersion = 2, competencyCase = true)

fun caseNumber(
    id: String,
    stage: TheoryStage,
    given: String,
    ask: String,
    expected: Double,
    unit: String,
    explanation: String,
    tolerance: Double,
    critical: Boolean
) = tn(id, stage, "$given\n\n$ask", expected, unit, explanation, tolerance)
    .copy(safetyCritical = critical, introducedInVersion = 2, competencyCase = true)
