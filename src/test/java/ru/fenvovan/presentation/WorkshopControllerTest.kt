/*
 * Exercises WorkshopController on the app's storage under Robolectric. It covers starting lesson
 * M01-03 and wiring it, powering on and toggling the switch, meter readings, lesson checks, undo
 * and redo, saving and reopening a project, settings validation and reset, refusal of edits while
 * powered, and renaming and copying projects. Work runs on the main looper, so tests poll state
 * through await. Every controller is tracked so the After hook can wait for its saves and close
 * its repository.
 */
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
import ru.fenvovan.content.Course
import ru.fenvovan.data.ThemePreference
import ru.fenvovan.data.UserSettings
import ru.fenvovan.data.createPlatformRepository
import ru.fenvovan.data.initializePlatformStorage
import ru.fenvovan.domain.PinRef
import ru.fenvovan.simulation.DeviceState
import ru.fenvovan.simulation.SimulationResult

@RunWith(RobolectricTestRunner::class)
class WorkshopControllerTest {
    // A real course lesson: the switch S1 controls the lamp L1 fed by V1; the learner wires them.
    private val lesson = Course.lessons.first { it.id == "M01-03" }
    /**
     * Every controller made by controller() is kept here so close() can wait for its saves and
     * close its repository after each test.
     */
    private val controllers = mutableListOf<WorkshopController>()

    // Built as MainActivity builds it.
    private fun controller(): WorkshopController {
        initializePlatformStorage(RuntimeEnvironment.getApplication())
        return WorkshopController(createPlatformRepository()).also {
            controllers += it
            // A new controller is returned only after its settings have finished loading.
            it.await { _ -> !it.settingsPersistence.value.loading }
        }
    }

    @After
    fun close() = controllers.forEach { it.await { s -> !s.saving }; it.repository.close() }

    /**
     * Polls up to 1,000 times with 10 ms sleeps, idling the main looper before each check, and
     * fails with the last state on timeout.
     */
    private fun WorkshopController.await(done: (WorkshopState) -> Boolean) {
        repeat(1_000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done(state.value)) return
            Thread.sleep(10)
        }
        fail("Timed out in ${state.value}")
    }

    /**
     * The lamp id is always L1; the receiver only lets tests write it.lamp inside state lambdas.
     */
    private val WorkshopState.lamp get() = "L1"

    /**
     * A wire is made by tapping two pins one after the other.
     */
    private fun WorkshopController.wire(from: PinRef, to: PinRef) {
        pin(from)
        pin(to)
    }

    /**
     * The three wires close the loop V1+ → S1 → L1 → V1−, and S1 is left open.
     */
    private fun wiredLesson(): WorkshopController = controller().apply {
        assertTrue(startLesson(lesson))
        wire(PinRef("V1", "+"), PinRef("S1", "1"))
        wire(PinRef("S1", "2"), PinRef("L1", "1"))
        wire(PinRef("L1", "2"), PinRef("V1", "-"))
    }

    @Test
    fun lessonStartsWithItsCircuitAndTakesPartsAndWires() {
        val c = wiredLesson()
        assertTrue(c.addComponent("Lamp24").isSuccess)
        val s = c.state.value
        assertEquals(lesson, s.lesson)
        // The lesson circuit already holds the source, switch and lamp, so the added lamp is the
        // fourth part.
        assertEquals(listOf("SourceDC24", "SPST", "Lamp24", "Lamp24"), s.document.components.map { it.typeId })
        assertEquals(3, s.document.wires.size)
        assertEquals(SessionMode.EditingPowerOff, s.mode)
    }

    @Test
    fun powerLightsTheLampOnlyWithTheSwitchClosed() {
        val c = wiredLesson()
        // power toggles: the first call turns power on and produces a result, and the second call
        // below returns to editing.
        c.power()
        c.await { it.result != null }
        // With S1 still open, the lamp stays dark.
        assertEquals(DeviceState.DARK, c.solved().deviceStates[c.state.value.lamp])
        c.toggle("S1", true)
        c.await { c.solved().deviceStates[it.lamp] == DeviceState.ON }
        c.power()
        assertEquals(SessionMode.EditingPowerOff, c.state.value.mode)
    }

    private fun WorkshopController.solved() =
        state.value.result as SimulationResult.Solved

    @Test
    fun meterReadsTheSourceVoltage() {
        val c = wiredLesson()
        c.toggle("S1", true)
        c.power()
        // After picking the probes, the next two pin taps place them instead of drawing a wire.
        c.pickProbes()
        c.pin(PinRef("V1", "+"))
        c.pin(PinRef("V1", "-"))
        c.measure()
        c.await { it.measurements.isNotEmpty() }
        val reading = c.state.value.measurements.single()
        // The first meter reading is named meter0, and its value must be 23.95 within 0.01.
        assertEquals("meter0", reading.id)
        assertEquals(23.95, reading.value!!, 0.01)
    }

    @Test
    fun checkAssessesTheAttempt() {
        val c = wiredLesson()
        c.check()
        // The check runs asynchronously, and the LessonResult mode means the report is ready.
        c.await { it.mode == SessionMode.LessonResult }
        assertTrue(c.state.value.report!!.passed)
        // The passing attempt must also be saved and listed under the session's attemptId before
        // the lesson restarts.
        c.await { s -> !s.saving && c.attempts.value.any { it.id == s.attemptId && it.passed } }

        // Restarting puts back the lesson's unwired circuit, so checking it at once must fail.
        assertTrue(c.startLesson(lesson))
        c.check()
        c.await { it.mode == SessionMode.LessonResult }
        assertFalse(c.state.value.report!!.passed)
    }

    @Test
    fun undoAndRedoWalkTheHistory() {
        val c = wiredLesson()
        val wired = c.state.value.document
        // One undo removes only the last wire.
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
        // Waits for the save to finish before the repository closes, so the new controller can
        // find the project.
        c.await { !it.saving }
        val saved = c.state.value.document
        // The closed controller is dropped from controllers so close() does not close its
        // repository again.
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
        // While powered, adding fails, and delete and undo leave the document unchanged.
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
        // A second new project is created, so rename and copy act on a project other than the open
        // one.
        c.newProject()
        c.await { !it.saving }
        c.projectRename(id, "Щиток")
        c.await { _ -> c.projects.value.any { it.title == "Щиток" } }
        c.projectCopy(id)
        c.await { _ -> c.projects.value.any { it.title == "Щиток — копия" } }
    }
}
