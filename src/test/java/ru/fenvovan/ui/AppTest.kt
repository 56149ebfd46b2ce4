/*
 * Robolectric UI tests that drive the real MainActivity through the Compose test rule. Each test
 * checks what is on screen and, where it matters, the state of the WorkshopController that the
 * activity holds. Controllers are looked up from the activity's ViewModelProvider on every read,
 * so after a recreate the tests reach the new instances. Tests that touch settings first wait for
 * loading to end, and await polls in real time because storage works on other threads. fontScale
 * reads the density that text in a separate window was laid out with, which lets the tests check
 * that text scaling reaches dialogs and popups.
 */
package ru.fenvovan.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.lifecycle.ViewModelProvider
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.fenvovan.android.MainActivity
import ru.fenvovan.content.Course
import ru.fenvovan.content.TheoryCourse
import ru.fenvovan.domain.TheoryStage
import ru.fenvovan.presentation.TheoryController
import ru.fenvovan.presentation.WorkshopController

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, not a stored value: each read asks the current activity, so after recreate() it
     * returns the controller that activity now holds.
     */
    private val controller get() = ViewModelProvider(rule.activity)[WorkshopController::class.java]
    /**
     * The first lesson of the first module; the catalogue tags each lesson row with its id, which
     * is what onNodeWithTag finds.
     */
    private val firstLesson = Course.modules.first().lessonIds.first()

    // Storage works on its own threads: wait in real time, letting the main looper run meanwhile.
    private fun await(done: () -> Boolean) {
        // Up to 2,000 rounds of a 10 ms sleep plus idling gives a condition roughly 20 seconds;
        // done() is checked before each sleep, so a condition that already holds returns at once.
        repeat(2_000) {
            if (done()) return
            Thread.sleep(10)
            rule.waitForIdle()
        }
        fail("Timed out")
    }

    @Test
    fun catalogueListsModulesAndLessons() {
        // assertCountEquals fails on 1 or 3 matches, so a missing or extra copy of the module
        // title also fails the test.
        rule.onAllNodesWithText(Course.modules.first().title).assertCountEquals(2) // topic chip and heading
        rule.onNodeWithText(Course.lessons.first { it.id == firstLesson }.title).assertExists()
    }

    @Test
    fun openingALessonGoesToTheWorkshop() {
        rule.onNodeWithTag(firstLesson).performClick()
        rule.waitForIdle()
        // The click must load the lesson into the shared controller, and the absence of the
        // catalogue search field shows that the screen changed.
        assertEquals(firstLesson, controller.state.value.lesson?.id)
        rule.onNodeWithText("Найти задание").assertDoesNotExist()
    }

    @Test
    fun searchWithoutMatchSaysSo() {
        // A query that matches no task must bring up the empty message quoting that query; the
        // reset button then brings the lesson rows back.
        rule.onNodeWithText("Найти задание").performTextInput("щщщ")
        rule.onNodeWithText("Заданий по запросу «щщщ» нет.").assertExists()
        rule.onNodeWithText("Сбросить поиск и тему").performClick()
        rule.onNodeWithTag(firstLesson).assertExists()
    }

    @Test
    fun settingSurvivesARestart() {
        // The toggle happens only after loading ends and the restart only after saving ends, so
        // the value read back is the one this test wrote.
        await { !controller.settingsPersistence.value.loading }
        rule.onNodeWithText("Настройки").performClick()
        rule.onNodeWithText("Высокая контрастность").performClick()
        await { !controller.settingsPersistence.value.saving }
        // Dropping the controllers makes the recreated activity read the settings back from storage.
        rule.activityRule.scenario.onActivity { it.viewModelStore.clear() }
        rule.activityRule.scenario.recreate()
        // controller now resolves to the recreated activity's instance, which reports highContrast
        // only after it has read storage.
        await { controller.settings.value.highContrast }
        rule.onNodeWithText("Высокая контрастность").assertIsOn()
    }

    @Test
    fun accountReturnOpensAccess() {
        // A VIEW intent carrying an account callback link with a 43-character code is delivered as
        // a new intent to the running activity, and the account and access screen must replace the
        // catalogue.
        val link = Uri.parse("electroskill://app.example/account/android/callback?code=" + "a".repeat(43))
        rule.activityRule.scenario.onActivity {
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, link))
        }
        rule.onNodeWithText("Аккаунт и доступ").assertExists()
        rule.onNodeWithText("Найти задание").assertDoesNotExist()
    }

    @Test
    fun backOnTheStartScreenAsksBeforeFinishing() {
        // Held before back is pressed, so the same activity object can be checked for isFinishing
        // after the confirm click.
        val activity = rule.activity
        // One back press on the start screen must open the exit question and leave the activity
        // running; only the confirm button finishes it.
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Выйти из приложения?").assertExists()
        assertFalse(activity.isFinishing)
        rule.onNodeWithText("Выйти").performClick()
        assertTrue(activity.isFinishing)
    }

    // Dialogs, sheets, menus and tooltips draw in windows of their own; the app's text size must reach them too.
    private fun fontScale(text: String, window: SemanticsMatcher = isDialog()) = mutableListOf<TextLayoutResult>().also { layouts ->
        rule.onNode(hasText(text) and hasAnyAncestor(window)).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
    }.single().layoutInput.density.fontScale

    @Test
    fun textSizeReachesDialogsAndSheets() {
        await { !controller.settingsPersistence.value.loading }
        // Scale 2 is set straight on the controller; the exit dialog, then the sheet opened from a
        // lesson, must both report 2 as their font scale.
        controller.updateSettings { it.copy(textScale = 2f) }
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        assertEquals(2f, fontScale("Выйти из приложения?"))
        // Dismissing the exit dialog returns to the catalogue, so the lesson row can be clicked.
        rule.onNodeWithText("Остаться").performClick()
        rule.onNodeWithTag(firstLesson).performClick()
        rule.onNodeWithText("Элементы").performScrollTo().performClick()
        assertEquals(2f, fontScale("Элементы"))
    }

    @Test
    fun textSizeReachesMenusAndTooltips() {
        await { !controller.settingsPersistence.value.loading }
        controller.updateSettings { it.copy(textScale = 2f) }
        rule.onNodeWithTag(firstLesson).performClick()
        // The "⋮" menu and the long-press tooltip on "↶" draw in popup windows, so isPopup
        // replaces the default dialog matcher.
        rule.onNodeWithText("⋮").performClick()
        assertEquals(2f, fontScale("Экспорт", isPopup()))
        rule.onNodeWithText("↶").performTouchInput { longClick() }
        assertEquals(2f, fontScale("Отменить изменение", isPopup()))
    }

    @Test
    fun referenceDuringAHintFreeAttemptAsksFirst() {
        // Taken from the same activity's provider, so the test and the screen share one
        // TheoryController.
        val theory = ViewModelProvider(rule.activity)[TheoryController::class.java]
        await { !theory.state.value.loading }
        // Starts the APPLY stage of the first unit; once an attempt is active, opening the
        // reference must ask first, and confirming must set helpUsed on that attempt and leave the
        // catalogue hidden.
        theory.start(TheoryStage.APPLY, TheoryCourse.units.first().id)
        await { theory.state.value.ledger.active != null }
        rule.onNodeWithText("Справочник").performClick()
        rule.onNodeWithText("Открыть учебные материалы?").assertExists()
        rule.onNodeWithText("Открыть материалы").performClick()
        await { theory.state.value.ledger.active?.helpUsed == true }
        rule.onNodeWithText("Найти задание").assertDoesNotExist()
    }
}
