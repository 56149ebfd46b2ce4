/*
 * Tests the theory course and its assessment. The course must build, with every unit in a valid
 * chapter, and every lesson id from M01-01 to M11-08 must map to a unit. Each unit's CHECK, APPLY
 * and REVIEW sessions, and one EXAM, must pass when given the stored correct answers. The glossary
 * matcher must find terms in free text and label lesson codes.
 */
package ru.fenvovan.content

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.fenvovan.assessment.TheoryAssessment
import ru.fenvovan.domain.TheoryStage

class TheoryContentTest {
    @Test
    fun courseBuildsAndEveryNamedIdResolves() {
        assertTrue(TheoryCourse.units.isNotEmpty())
        TheoryCourse.units.forEach { assertTrue(it.id, it.chapter in 1..TheoryCourse.chapters.size) }
        (1..11).forEach { module ->
            (1..8).forEach { lesson -> TheoryCourse.unitForLesson("M%02d-%02d".format(module, lesson)) }
        }
        val rounded = TheoryCourse.question("T29-apply-case-2-rounded")
        // The legacy id must still resolve to a question with the same prompt as the rounded one,
        // and its owner must be unit T29.
        val legacy = TheoryCourse.question("T29-apply-case-2")
        assertEquals(TheoryNumeric(3.26, "А", 0.015), legacy.numeric)
        assertEquals(rounded.prompt, legacy.prompt)
        assertEquals("T29", TheoryCourse.owner("T29-apply-case-2").id)
    }

    @Test
    fun everyUnitServesEveryStageAndCorrectAnswersPass() {
        fun passWithCorrectAnswers(stage: TheoryStage, unitId: String?) {
            var session = TheoryAssessment.createSession(stage, unitId, now = 1_000L, id = "$stage-$unitId")
            session.questionIds.forEach { id ->
                val question = TheoryCourse.question(id)
                // Numeric questions are answered with the expected value as text, and choice
                // questions with their correct option id.
                val answer = question.numeric?.expected?.toString() ?: question.correctOptionId
                session = TheoryAssessment.submit(session, answer, now = 2_000L)
            }
            assertTrue("$stage $unitId", TheoryAssessment.complete(session, now = 3_000L).passed)
        }
        TheoryCourse.units.forEach { unit ->
            listOf(TheoryStage.CHECK, TheoryStage.APPLY, TheoryStage.REVIEW).forEach { passWithCorrectAnswers(it, unit.id) }
        }
        // The exam runs once with no unit id, unlike the per-unit stages above.
        passWithCorrectAnswers(TheoryStage.EXAM, null)
    }

    @Test
    fun glossaryFindsTermsInText() {
        val matches = GlossaryMatcher.matches("Ток 16 А через УЗО, тема T05")
        // The expected ids follow the order in which the terms appear in the text, and the code
        // T05 produces a lesson: id with a built label.
        assertEquals(listOf("current", "unit-ampere", "rcd", "lesson:T05"), matches.map { it.termId })
        assertEquals("T05 — код занятия", GlossaryMatcher.term("lesson:T05").label)
    }
}
