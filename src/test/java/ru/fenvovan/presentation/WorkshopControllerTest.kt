package ru.fenvovan.presentation

import android.os.Looper
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.fenvovan.content.AssessmentStep
import ru.fenvovan.content.LessonDefinition
import ru.fenvovan.content.StepKind
import ru.fenvovan.content.TestScenario
import ru.fenvovan.content.TransferVariant
import ru.fenvovan.data.ThemePreference
import ru.fenvovan.data.UserSettings
import ru.fenvovan.data.createPlatformRepository
import ru.fenvovan.data.initializePlatformStorage
import ru.fenvovan.domain.CircuitDocument
import ru.fenvovan.domain.ComponentInstance
import ru.fenvovan.domain.ModelProfile
import ru.fenvovan.domain.PinRef
import ru.fenvovan.simulation.DeviceState
import ru.fenvovan.simulation.SimulationResult

@RunWith(RobolectricTestRunner::class)
class WorkshopControllerTest {
    // A lamp task: the learner adds the lamp and closes G1 → Q1 → lamp → G1.
    private val lesson = LessonDefinition(
        id = "T-01", title = "Лампа с выключателем", moduleId = "T", modelProfile = ModelProfile.DC_RESISTIVE,
        objective = "", mode = "BUILD", prerequisiteSkills = emptyList(),
        initialDocument = CircuitDocument(components = listOf(ComponentInstance("G1", "SourceDC24"), ComponentInstance("Q1", "SPST"))),
        availableComponents = listOf("Lamp24"), allowedParameterRanges = emptyMap(), learnerPrompt = "",
        completionRules = emptyList(),
        functionalTests = listOf(
            TestScenario(
                "on", "Лампа горит",
                steps = listOf(
                    AssessmentStep(StepKind.SET_CONTROL, "Q1", true),
                    AssessmentStep(StepKind.ASSERT_BRANCH_CURRENT, "Q1", minimum = 0.2, maximum = 0.3),
                ),
            ),
        ),
        constraints = emptyList(), hintLevels = listOf("Соедините источник, выключатель и лампу в кольцо."),
        explanationRules = emptyList(), positiveFixtures = emptyList(), negativeFixtures = emptyList(),
        transferVariant = TransferVariant("", "", CircuitDocument(), CircuitDocument(), emptyList(), emptyList()),
    )
    private val controllers = mutableListOf<WorkshopController>()

    // Built as MainActivity builds it.
    private fun controller(): WorkshopController {
        initializePlatformStorage(RuntimeEnvironment.getApplication())
        return WorkshopController(createPlatformRepository()).also {
            controllers += it
            it.await { _ -> !it.settingsPersistence.value.loading }
        }
    }

    @After
    fun close() = controllers.forEach { it.await { s -> !s.saving }; it.repository.close() }

    private fun WorkshopController.await(done: (WorkshopState) -> Boolean) {
        repeat(1_000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done(state.value)) return
            Thread.sleep(10)
        }
        fail("Timed out in ${state.value}")
    }

    private val WorkshopState.lamp get() = document.components.first { it.typeId == "Lamp24" }.id

    private fun WorkshopController.wire(from: PinRef, to: PinRef) {
        pin(from)
        pin(to)
    }

    private fun wiredLesson(): WorkshopController = controller().apply {
        assertTrue(startLesson(lesson))
        assertTrue(addComponent("Lamp24").isSuccess)
        val lamp = state.value.lamp
        wire(PinRef("G1", "+"), PinRef("Q1", "1"))
        wire(PinRef("Q1", "2"), PinRef(lamp, "1"))
        wire(PinRef(lamp, "2"), PinRef("G1", "-"))
    }

    @Test
    fun lessonStartsWithItsCircuitAndTakesPartsAndWires() {
        val s = wiredLesson().state.value
        assertEquals(lesson, s.lesson)
        assertEquals(listOf("G1", "Q1", s.lamp), s.document.components.map { it.id })
        assertEquals(3, s.document.wires.size)
        assertEquals(SessionMode.EditingPowerOff, s.mode)
    }

    @Test
    fun powerLightsTheLampOnlyWithTheSwitchClosed() {
        val c = wiredLesson()
        c.power()
        c.await { it.result != null }
        assertEquals(DeviceState.DARK, c.solved().deviceStates[c.state.value.lamp])
        c.toggle("Q1", true)
        c.await { c.solved().deviceStates[it.lamp] == DeviceState.ON }
        c.power()
        assertEquals(SessionMode.EditingPowerOff, c.state.value.mode)
    }

    private fun WorkshopController.solved() =
        state.value.result as SimulationResult.Solved

    @Test
    fun meterReadsTheSourceVoltage() {
        val c = wiredLesson()
        c.toggle("Q1", true)
        c.power()
        c.pickProbes()
        c.pin(PinRef("G1", "+"))
        c.pin(PinRef("G1", "-"))
        c.measure()
        c.await { it.measurements.isNotEmpty() }
        val reading = c.state.value.measurements.single()
        assertEquals("meter0", reading.id)
        assertEquals(23.95, reading.value!!, 0.01)
    }

    @Test
    fun checkAssessesTheAttempt() {
        val c = wiredLesson()
        c.check()
        c.await { it.mode == SessionMode.LessonResult }
        assertTrue(c.state.value.report!!.passed)
        c.await { s -> !s.saving && c.attempts.value.any { it.id == s.attemptId && it.passed } }

        assertTrue(c.startLesson(lesson))
        c.check()
        c.await { it.mode == SessionMode.LessonResult }
        assertFalse(c.state.value.report!!.passed)
    }

    @Test
    fun undoAndRedoWalkTheHistory() {
        val c = wiredLesson()
        val wired = c.state.value.document
        c.undo()
        assertEquals(2, c.state.value.document.wires.size)
        assertTrue(c.state.value.canRedo)
        c.redo()
        assertEquals(wired.wires, c.state.value.document.wires)
        assertFalse(c.state.value.canRedo)
    }

    @Test
    fun savedCircuitReopensTheSame() {
        val c = controller()
        assertTrue(c.newProject())
        c.addComponent("SourceDC24")
        c.addComponent("Lamp24")
        val (source, lamp) = c.state.value.document.components.map { it.id }
        c.wire(PinRef(source, "+"), PinRef(lamp, "1"))
        c.await { !it.saving }
        val saved = c.state.value.document
        c.repository.close()
        controllers.remove(c)

        val reopened = controller()
        reopened.openProject(saved.id)
        reopened.await { it.opening == null && it.document.id == saved.id }
        assertEquals(saved, reopened.state.value.document)
        assertEquals(listOf(saved.id), reopened.projects.value.map { it.id })
    }

    @Test
    fun settingsAreSavedAndReset() {
        val c = controller()
        c.updateSettings { it.copy(theme = ThemePreference.DARK) }
        c.await { _ -> !c.settingsPersistence.value.saving }
        assertEquals(ThemePreference.DARK, runBlocking { c.repository.settings() }.theme)

        c.updateSettings { it.copy(textScale = 3f) }
        assertEquals("Масштаб текста: от 100% до 200%", c.state.value.notice)
        assertEquals(ThemePreference.DARK, c.settings.value.theme)

        c.resetSettings()
        c.await { _ -> !c.settingsPersistence.value.saving }
        assertEquals(UserSettings(), runBlocking { c.repository.settings() })
        assertNull(c.settingsPersistence.value.error)
    }

    @Test
    fun editsAreRefusedWhilePowered() {
        val c = wiredLesson()
        c.power()
        val before = c.state.value.document
        assertTrue(c.addComponent("Resistor").isFailure)
        c.select(before.wires.first().id)
        c.deleteSelected()
        c.undo()
        assertEquals(before, c.state.value.document)
    }

    @Test
    fun projectIsRenamedAndCopied() {
        val c = controller()
        assertTrue(c.newProject())
        c.await { !it.saving }
        val id = c.state.value.document.id
        c.newProject()
        c.await { !it.saving }
        c.projectRename(id, "Щиток")
        c.await { _ -> c.projects.value.any { it.title == "Щиток" } }
        c.projectCopy(id)
        c.await { _ -> c.projects.value.any { it.title == "Щиток — копия" } }
    }
}
