/*
 * Drives MainActivity under Robolectric through workshop lessons, mixing taps on the Compose
 * screen with direct calls to the activity's WorkshopController, which the tests reach as c.
 * open() brings a lesson up through the catalogue search, and most waits go through until(), which
 * pumps the main looper and Compose until a condition on the controller's state or on the
 * semantics tree holds. Helpers that tap the lesson first wait for the current save to end, and
 * close() waits the same way after each test. Screen size comes from @Config qualifiers, so the
 * panels are laid out differently from test to test.
 */
package ru.fenvovan.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.fenvovan.android.MainActivity
import ru.fenvovan.content.Course
import ru.fenvovan.content.TheoryCourse
import ru.fenvovan.domain.MeterMode
import ru.fenvovan.domain.PinRef
import ru.fenvovan.presentation.SessionMode
import ru.fenvovan.presentation.WorkshopController
import ru.fenvovan.simulation.MeterJack

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class WorkshopLessonTest {
    /**
     * Launches MainActivity before each test; c and every node lookup below go through this rule.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * ViewModelProvider hands back the instance already stored for the activity, so each read of c
     * reaches the controller the screen itself uses.
     */
    private val c get() = ViewModelProvider(rule.activity)[WorkshopController::class.java]

    // A lesson of the first module opens from the catalogue; a later one is started on the workshop, as for a
    // learner who has passed the modules before it.
    private fun open(lessonId: String) {
        // Throws NoSuchElementException for an id that Course.lessons does not hold.
        val lesson = Course.lessons.first { it.id == lessonId }
        // For M01-03 this gives M01-03 itself; for a lesson outside module M01, such as M06-01, it
        // gives M01-01, which is opened first.
        val first = lessonId.takeIf { lesson.moduleId == "M01" } ?: "M01-01"
        // Waits until the settings have loaded before typing into the catalogue's search field.
        until { !c.settingsPersistence.value.loading }
        // Typing the title filters the catalogue so that the entry tagged with the lesson id can
        // be found by onNodeWithTag.
        rule.onNodeWithText("Найти задание").performTextInput(Course.lessons.first { it.id == first }.title)
        rule.onNodeWithTag(first).performClick()
        // Waits until the catalogue's lesson is current and its save has finished, since a save in
        // progress makes the controller refuse the next action.
        until { c.state.value.lesson?.id == first && !c.state.value.saving }
        // Switches to the later lesson directly on the controller, which skips the catalogue.
        if (first != lessonId) c.startLesson(lesson)
        until { c.state.value.lesson?.id == lessonId && !c.state.value.saving }
    }

    /**
     * Lets a save started by the last step finish before the rule closes the activity.
     */
    @After
    fun close() = until { !c.state.value.saving }

    // The controller resumes on the main looper, which the compose rule's own waiting does not run.
    private fun until(done: () -> Boolean) {
        // Each of up to 1000 rounds runs the main looper's pending tasks, waits for Compose to go
        // idle and then tests the condition, sleeping 10 ms between rounds, so about 10 s of
        // sleeping passes before it gives up.
        repeat(1_000) { shadowOf(Looper.getMainLooper()).idle(); rule.waitForIdle(); if (done()) return; Thread.sleep(10) }
        // Putting the controller state in the message shows where a test stalled.
        throw AssertionError("Timed out in ${c.state.value}")
    }
    // The controller refuses an action while the previous save runs, as it tells the user.
    private fun click(text: String) { until { !c.state.value.saving }; rule.onNodeWithText(text).performClick() }
    // Controls of the lesson panel are reached by scrolling it.
    private val inPanel = hasAnyAncestor(hasScrollAction())
    /**
     * Matches only the node inside a scrollable ancestor and scrolls it into view, because a
     * control lower in the panel may be off screen before the click.
     */
    private fun scrollClick(text: String) { until { !c.state.value.saving }; rule.onNode(hasText(text) and inPanel).performScrollTo().performClick() }
    // The check beside the power button, outside the lesson panel.
    private val powerRowCheck = hasText("Проверить задание") and SemanticsMatcher("outside the lesson panel") { !inPanel.matches(it) }
    // Opens a panel with its button under the board.
    private fun panel(name: String) { rule.onNode(hasText(name) and hasClickAction()).performScrollTo().performClick(); rule.waitForIdle() }
    /**
     * Substring matching waits for any node whose text contains this, for example ": светится"
     * inside a longer readings line.
     */
    private fun shown(text: String) = until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Waits until no node contains the text any more, even as part of a longer line.
     */
    private fun gone(text: String) = until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }
    /**
     * Splits each "name.pin" at its first dot and hands the pins to c.pin in the order given, e.g.
     * "V1.+" becomes PinRef("V1", "+").
     */
    private fun pins(vararg ends: String) = ends.forEach { c.pin(PinRef(it.substringBefore('.'), it.substringAfter('.'))) }
    private fun checked() {
        until { !c.state.value.saving }
        rule.onNode(powerRowCheck).performClick()
        // The check counts as done only once the controller has switched to the result mode.
        until { c.state.value.mode == SessionMode.LessonResult }
    }

    @Test
    fun builtCircuitLightsTheLampWithTheSwitchAndPasses() {
        open("M01-03")
        pins("V1.+", "S1.1", "S1.2", "L1.1", "L1.2", "V1.-")
        click("Включить питание")
        panel("Показания")
        click("Открыть показания цепи")
        // Readings first show the lamp unlit, with the switch still open.
        shown(": не светится")
        // The open switch leaves the solver's noise (1,8E-14 А) in the source's current and power: it reads as zero.
        assertTrue(rule.onAllNodesWithText("E-1", substring = true).fetchSemanticsNodes().isEmpty())
        // Closes S1 through the controller, not by tapping the switch on the board.
        c.toggle("S1", true)
        shown(": светится")
        checked()
        shown("Задание выполнено")
    }

    @Test
    fun failingAttemptShowsItsReasons() {
        open("M01-03")
        // Checks the lesson with nothing wired, so the attempt fails.
        checked()
        shown("Задание пока не выполнено")
        shown("ожидалось")
        click("Вернуться к схеме")
        // Leaving the result returns to editing with the power off, where the check button shows
        // again.
        until { c.state.value.mode == SessionMode.EditingPowerOff }
        shown("Проверить задание")
    }

    @Test
    @Config(qualifiers = "w320dp-h851dp")
    fun checkStandsBesideThePowerAndItsResultReplacesTheSheet() {
        open("M01-03")
        // Even at 320 dp wide, the check beside the power button is on screen.
        rule.onNode(powerRowCheck).assertIsDisplayed()
        // A check from the task sheet shows its result without closing the sheet by hand.
        panel("Задание")
        scrollClick("Проверить задание")
        until { c.state.value.mode == SessionMode.LessonResult }
        rule.onNodeWithText("Задание пока не выполнено").assertIsDisplayed()
        // No "Подсказка" node means the task sheet has closed under the result.
        rule.onNodeWithText("Подсказка").assertDoesNotExist()
    }

    @Test
    fun meterMeasuresTheLampVoltage() {
        open("M06-01")
        // Wires the lamp circuit and closes S1 before switching on.
        pins("S1.2", "L1.1", "L1.2", "G1.-")
        c.toggle("S1", true)
        click("Включить питание")
        panel("Прибор")
        click("Поставить щупы")
        // After "Поставить щупы", these two pins take the probes.
        pins("L1.1", "L1.2")
        click("Измерить")
        // The reading is matched as text with a decimal comma.
        shown("23,9")
        checked()
        shown("Задание выполнено")
    }

    @Test
    fun meterRangeSaysWhatItRefuses() {
        open("M01-03")
        panel("Прибор")
        // The range field is found by its label text.
        val field = rule.onNode(hasSetTextAction() and hasText("Предел измерения"))
        field.performTextReplacement("abc")
        shown("Введите число")
        field.performTextReplacement("0")
        // Zero is refused with the message about the allowed range.
        shown("Диапазон должен быть больше нуля и не больше 10⁹.")
        // Refused entries leave the meter's range at its earlier 1000.0.
        assertEquals(1000.0, c.state.value.meterRange, 0.0)
        field.performTextReplacement("200")
        until { c.state.value.meterRange == 200.0 }
        // Back from another slot, the field shows the meter's own range rounded: that is no refusal.
        field.performTextReplacement("1,2346")
        until { c.state.value.meterRange == 1.2346 }
        click("Прибор 2")
        click("Прибор 1")
        // Asserts that the rounded field "1,235" carries no Error semantics property.
        rule.onNode(hasSetTextAction() and hasText("1,235")).assert(SemanticsMatcher.keyNotDefined(SemanticsProperties.Error))
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    fun meterAndReadingsScrollOnAPhoneTurnedSideways() {
        open("M03-05")
        c.reveal()
        click("Включить питание")
        panel("Прибор")
        scrollClick("Поставить щупы")
        pins("L3.1", "L3.2")
        until { !c.state.value.saving }
        // Scrolls the panel's "Измерить" into view and asserts that it is displayed before tapping
        // it.
        rule.onNode(hasText("Измерить") and inPanel).performScrollTo().assertIsDisplayed().performClick()
        // One stored measurement confirms the tap took effect.
        until { c.state.value.measurements.isNotEmpty() }
        panel("Показания")
        click("Открыть показания цепи")
        rule.onNode(hasText("(L3):", substring = true) and inPanel).performScrollTo().assertIsDisplayed()
    }

    @Test
    fun replacedMeterFuseNoLongerReadsAsBlown() {
        open("M06-04")
        // Sets the meter's mode, jack and probes through the controller, then puts the probes on
        // G1's two terminals.
        c.meterMode(MeterMode.A)
        c.meterJack(MeterJack.A)
        c.pickProbes()
        pins("G1.+", "G1.-")
        click("Включить питание")
        panel("Прибор")
        click("Измерить")
        // The measurement shows the meter's current-input fuse message.
        shown("Сработал предохранитель токового входа прибора")
        click("Выключить питание")
        // The last run's reading and the saved one no longer tell of a blown fuse.
        click("Заменить предохранитель")
        shown("Предохранитель прибора заменён.")
        // After the replacement no node still shows the fuse message.
        gone("Сработал предохранитель")
    }

    @Test
    fun timeToolOpensTheTimeControlsAndAResetClearsTheTrip() {
        open("M10-06")
        c.reveal()
        click("Включить питание")
        // Waits for the running mode and a first result before closing SB1.
        until { c.state.value.mode == SessionMode.Running && c.state.value.result != null }
        c.toggle("SB1", true)
        panel("Задание")
        // The banner's time tool closes the sheet over the power row's time controls.
        click("Время опыта ›")
        rule.onNodeWithText("Подсказка").assertDoesNotExist()
        // Steps the experiment time by 0.1 s, after which the protection trips.
        rule.onNodeWithText("+0,1 с").assertIsDisplayed().performClick()
        shown("защита разомкнула цепь")
        click("Выключить питание")
        click("Восстановить защиту")
        shown("Защита восстановлена")
        gone("защита разомкнула цепь")
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun diagnosisTakesAHypothesisAndRepairsTheWire() {
        open("M08-02")
        click("Включить питание")
        panel("Прибор")
        // chunked(2) gives the probe pairs [L1.1, L1.2] and [L1.2, G1.-]; pass 0 waits for 1
        // stored measurement and pass 1 for 2, which the sheet then reports as "2 из 2".
        listOf("L1.1", "L1.2", "L1.2", "G1.-").chunked(2).forEachIndexed { index, probes ->
            click("Поставить щупы"); pins(*probes.toTypedArray()); click("Измерить")
            until { c.state.value.measurements.size == index + 1 }
        }
        panel("Задание")
        shown("Замеры неисправной цепи: 2 из 2")
        // The banner's diagnosis tool scrolls the panel to its «Диагностика» block.
        rule.onNodeWithText("Обрыв").assertIsNotDisplayed()
        click("Диагностика ›")
        rule.onNodeWithText("Обрыв").assertIsDisplayed().performClick()
        click("Выключить питание")
        // Selects wire w3 directly on the controller before the repair.
        c.select("w3")
        scrollClick("Исправить выбранное")
        shown("Действие выполнено")
        shown("Повторить диагностику")
    }

    @Test
    @Config(qualifiers = "w320dp-h851dp")
    fun lessonPanelScrollsToItsLastControlsOnAPhone() {
        open("M01-03")
        panel("Задание")
        scrollClick("Подсказка")
        shown("Подсказка 1. Выключатель управляет лампой")
        // One press of "Подсказка" raises the hint count to 1.
        assertEquals(1, c.state.value.hints)
        val theory = TheoryCourse.unitForLesson("M01-03").title
        rule.onNode(hasText("Теория: $theory →") and inPanel).performScrollTo().assertIsDisplayed().performClick()
        // The workshop's power button disappears once the theory screen opens.
        gone("Включить питание")
    }

    @Test
    fun revealedSolutionPassesAndOffersTheOriginalTask() {
        open("M01-03")
        panel("Задание")
        scrollClick("Показать решение")
        // Presses the last node with this text after the panel's own button; the wait on
        // solutionRevealed confirms that the two presses revealed the solution.
        rule.onAllNodesWithText("Показать решение").onLast().performClick()
        until { c.state.value.solutionRevealed }
        shown("Показана готовая схема")
        checked()
        click("Решить с исходной схемы →")
        // Editing with the power off and an empty wire list means the task starts again from its
        // original circuit.
        until { c.state.value.mode == SessionMode.EditingPowerOff && c.state.value.document.wires.isEmpty() }
    }

    @Test
    fun predictionTypedBeforePowerIsSavedWithTheAttempt() {
        open("M01-05")
        panel("Задание")
        // The lesson's prediction prompt is the label of its text field.
        val prompt = Course.lessons.first { it.id == "M01-05" }.predictionPrompt
        rule.onNode(hasSetTextAction() and hasText(prompt)).performScrollTo().performTextInput("У L1 вдвое больше")
        // Nothing is submitted here: the test waits until an attempt for M01-05 holds the typed
        // prediction.
        until { c.attempts.value.any { it.lessonId == "M01-05" && it.prediction == "У L1 вдвое больше" } }
    }
}
