/*
 * Tests RealAssessmentEngine and TheoryAssessment. The physical tests use a source, a switch and a
 * lamp, checked by a minimal practice lesson whose two scenarios expect the lamp dark with the
 * switch open and on with it closed. The theory test grades a numeric answer and a choice answer.
 */
package ru.fenvovan.assessment

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.fenvovan.content.AssessmentStep
import ru.fenvovan.content.LessonConstraint
import ru.fenvovan.content.LessonDefinition
import ru.fenvovan.content.StepKind
import ru.fenvovan.content.TestScenario
import ru.fenvovan.content.TransferVariant
import ru.fenvovan.content.tn
import ru.fenvovan.content.tq
import ru.fenvovan.domain.CircuitDocument
import ru.fenvovan.domain.ComponentInstance
import ru.fenvovan.domain.ModelProfile
import ru.fenvovan.domain.PinRef
import ru.fenvovan.domain.TheoryStage
import ru.fenvovan.domain.Wire

class AssessmentTest {
    /**
     * Every document built by `wired` holds all three parts, even those left unwired.
     */
    private val parts = listOf(ComponentInstance("V1", "SourceDC24"), ComponentInstance("S1", "SPST"), ComponentInstance("L1", "Lamp24"))
    /**
     * Each "Part.pin" string splits at its first dot, so "V1.+" becomes component V1, pin "+".
     * Wires are named W0, W1 and so on by position.
     */
    private fun wired(vararg pairs: Pair<String, String>) = CircuitDocument(
        components = parts,
        wires = pairs.mapIndexed { i, (a, b) -> Wire("W$i", PinRef(a.substringBefore('.'), a.substringAfter('.')), PinRef(b.substringBefore('.'), b.substringAfter('.'))) },
    )
    /**
     * Series loop: source plus, through the switch, through the lamp, back to source minus.
     */
    private val loop = wired("V1.+" to "S1.1", "S1.2" to "L1.1", "L1.2" to "V1.-")
    private val lesson = LessonDefinition(
        id = "T-01", title = "Лампа с выключателем", moduleId = "T", modelProfile = ModelProfile.DC_RESISTIVE,
        objective = "Лампа горит при замкнутом выключателе", mode = "PRACTICE", prerequisiteSkills = emptyList(),
        initialDocument = wired(), availableComponents = emptyList(), allowedParameterRanges = emptyMap(),
        learnerPrompt = "Соберите цепь", completionRules = emptyList(),
        functionalTests = listOf(
            TestScenario("off", "Выключено", steps = listOf(AssessmentStep(StepKind.SET_CONTROL, "S1", false), AssessmentStep(StepKind.ASSERT_DEVICE_STATE, "L1", expected = "DARK"))),
            TestScenario("on", "Включено", steps = listOf(AssessmentStep(StepKind.SET_CONTROL, "S1", true), AssessmentStep(StepKind.ASSERT_DEVICE_STATE, "L1", expected = "ON"))),
        ),
        constraints = emptyList(), hintLevels = emptyList(), explanationRules = emptyList(),
        positiveFixtures = listOf(loop), negativeFixtures = emptyList(),
        transferVariant = TransferVariant("", "", CircuitDocument(), CircuitDocument(), emptyList(), emptyList()),
    )

    @Test
    fun correctCircuitPassesAndASwitchBypassFailsTheOffScenario() {
        val engine = RealAssessmentEngine()
        assertTrue(engine.evaluatePhysical(lesson, loop).passed)
        // The lamp sits straight across the source, and the switch is wired only to itself. The
        // lamp then lights in both scenarios, so "off" fails and "on" passes, giving [false, true]
        // in scenario order.
        val bypass = engine.evaluatePhysical(lesson, wired("V1.+" to "L1.1", "L1.2" to "V1.-", "S1.1" to "S1.2"))
        assertFalse(bypass.passed)
        assertEquals(listOf(false, true), bypass.observations.map { it.passed })
    }

    @Test
    fun eitherOrderLessonStillFindsABypassedRequiredPart() {
        // Only the swapped steps pass on the plain loop, and the required lamp L2 stands off the working path.
        val either = lesson.copy(
            behaviorRule = "EITHER_THROW_ORDER",
            functionalTests = listOf(
                TestScenario("a", "Первый", initialControls = mapOf("S1" to false), steps = listOf(AssessmentStep(StepKind.ASSERT_DEVICE_STATE, "L1", expected = "ON"))),
                TestScenario("b", "Второй", initialControls = mapOf("S1" to true), steps = listOf(AssessmentStep(StepKind.ASSERT_DEVICE_STATE, "L1", expected = "DARK"))),
            ),
            constraints = listOf(LessonConstraint("REQUIRE_FUNCTIONAL_COMPONENT", "L2")),
        )
        // L2 is added but never wired. Every scenario passes, yet the report fails on the
        // REQUIRE_FUNCTIONAL_COMPONENT constraint, and its summary says the part is bypassed.
        val report = RealAssessmentEngine().evaluatePhysical(either, loop.copy(components = parts + ComponentInstance("L2", "Lamp24")))
        assertTrue(report.observations.all { it.passed })
        assertFalse(report.passed)
        assertTrue(report.summary, report.summary.contains("в обход"))
    }

    @Test
    fun theoryGradingTakesNumbersWithinToleranceAndRefusesUnknownAnswers() {
        // Accepts 0.25 ± 0.01. " 0,255 " is trimmed, its comma taken as a decimal point, and it
        // lands 0.005 off, so it passes. "0.3" is 0.05 off, so it fails. A unit inside the answer
        // throws.
        val numeric = tn("n", TheoryStage.CHECK, "Ток?", 0.25, "А", "I = U / R", tolerance = 0.01)
        assertTrue(TheoryAssessment.grade(numeric, " 0,255 "))
        assertFalse(TheoryAssessment.grade(numeric, "0.3"))
        assertThrows(IllegalArgumentException::class.java) { TheoryAssessment.grade(numeric, "0,25 А") }
        // Choice answers are graded by key: "correct" passes, "a" is a known wrong key, and the
        // unknown key "z" throws.
        val choice = tq("c", TheoryStage.CHECK, "Что замыкает цепь?", "Выключатель", "Лампа", "Нет", "Источник", "Нет", "Выключатель замыкает путь")
        assertTrue(TheoryAssessment.grade(choice, "correct"))
        assertFalse(TheoryAssessment.grade(choice, "a"))
        assertThrows(IllegalArgumentException::class.java) { TheoryAssessment.grade(choice, "z") }
    }
}
