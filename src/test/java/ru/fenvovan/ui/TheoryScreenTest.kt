/*
 * Compose tests of the theory screen, built either alone through TheoryScreen or as the full app
 * root through CircuitPracticeApp. Both routes initialise platform storage, build a repository and
 * controllers by hand, set the content and then settle, which idles the main looper until the
 * controller neither loads nor saves. The callbacks given to TheoryScreen count access and
 * practice requests, so tests can check navigation without other screens. Unlocked tests walk a
 * unit's questions through current and choose, which read the active attempt in the controller's
 * ledger. The load-error test damages the stored row with raw SQL.
 */
package ru.fenvovan.ui

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.sqlite.execSQL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.fenvovan.content.TheoryCourse
import ru.fenvovan.content.TheoryQuestion
import ru.fenvovan.content.TheoryUnit
import ru.fenvovan.data.createPlatformRepository
import ru.fenvovan.data.initializePlatformStorage
import ru.fenvovan.presentation.CommerceController
import ru.fenvovan.domain.TheoryStage
import ru.fenvovan.presentation.TheoryController
import ru.fenvovan.presentation.TheoryState
import ru.fenvovan.presentation.WorkshopController

// Without paid access CourseAccess leaves every unit locked (its free-unit literal is blank), so
// studying, checks, results and discarding are behind the gate: the first tests go through the app's
// own test-build flag, the last ones cover what a user without access reaches.
@RunWith(RobolectricTestRunner::class)
class TheoryScreenTest {
    @get:Rule val rule = createComposeRule()
    private val context = RuntimeEnvironment.getApplication()
    /**
     * These count calls of the practice and access callbacks passed in open(); JUnit builds a new
     * instance for each test, so both start at 0.
     */
    private var practice = 0
    private var access = 0

    // The controller resumes on the main looper, which waitUntil alone does not run.
    private fun settle(theory: TheoryController, done: (TheoryState) -> Boolean = { true }) = rule.waitUntil(5_000) {
        shadowOf(Looper.getMainLooper()).idle()
        theory.state.value.run { !loading && !saving && done(this) }
    }

    private fun open(): TheoryController {
        initializePlatformStorage(context)
        val theory = TheoryController(createPlatformRepository())
        // Third argument is the practice callback and fourth is the access callback; the last is a
        // no-op.
        rule.setContent { TheoryScreen(theory, CommerceController(), { practice++ }, { access++ }, {}) }
        settle(theory)
        return theory
    }

    // The app root as MainActivity builds it, with the app's own test-build flag on: every unit opens.
    private fun openUnlockedApp(): TheoryController {
        initializePlatformStorage(context)
        val workshop = WorkshopController(createPlatformRepository())
        // Both controllers share one repository, as they do in the app.
        val theory = TheoryController(workshop.repository)
        rule.setContent { CircuitPracticeApp(workshop, true, {}, CommerceController(), theory, {}, 0) }
        settle(theory)
        rule.onNodeWithText("Теория").performClick()
        return theory
    }

    private fun startUnit(theory: TheoryController, unit: TheoryUnit, stage: String) {
        // The unit list scrolls, so the title is brought into view first; stage is the label of
        // the start button on the unit's page, scrolled to in turn.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(unit.title))
        rule.onNodeWithText(unit.title).performClick()
        rule.onNodeWithText(stage).performScrollTo().performClick()
        settle(theory)
    }

    /**
     * The next unanswered question: answers grows by one per answer, so its size indexes
     * questionIds, and with one answer given questionIds[1] is current. The !! throws when no
     * attempt is active.
     */
    private fun current(theory: TheoryController) =
        theory.state.value.ledger.active!!.run { TheoryCourse.question(questionIds[answers.size]) }

    // Options show with a no-break space between a number and its unit.
    private fun choose(theory: TheoryController, question: TheoryQuestion) {
        val text = question.options.first { it.id == question.correctOptionId }.text
        rule.onNode(SemanticsMatcher("option") { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.replace('\u00A0', ' ') == text } })
            .performScrollTo().performClick()
        settle(theory)
    }

    /**
     * onNode fails unless the page holds exactly one editable field.
     */
    private fun numericField() = rule.onNode(hasSetTextAction())

    @Test
    fun unlockedBuildRunsAUnitCheckToItsReview() {
        val theory = openUnlockedApp()
        rule.onNodeWithText("Тестовая сборка: все темы и экзамен открыты").assertExists()
        startUnit(theory, TheoryCourse.units.first(), "Ещё раз проверить понимание")
        // Numeric questions get the expected value in plain notation, confirmed with the IME
        // action, and other questions get their correct option. For example, 1.0E-4 is typed as
        // "0.00010", because toPlainString writes no exponent.
        repeat(2) {
            val question = current(theory)
            question.numeric?.let {
                numericField().performTextInput(it.expected.toBigDecimal().toPlainString())
                numericField().performImeAction()
                settle(theory)
            } ?: choose(theory, question)
        }
        // The last answer is graded on the next frame.
        settle(theory) { it.attempt != null }
        // Both answers correct gives "2 / 2", and the review numbers its lines from "1.".
        rule.onNodeWithText("2 / 2").assertExists()
        rule.onNodeWithText("1. Верно").assertExists()
        rule.onAllNodesWithText("Ваш ответ", substring = true).onFirst().assertExists()
    }

    @Test
    fun answerThatIsNotANumberIsToldBesideTheField() {
        val theory = openUnlockedApp()
        // The first unit with an APPLY-stage competency case that takes a number; if the attempt
        // opens on a choice question, one correct option is given first so that a numeric field is
        // expected on the page.
        val unit = TheoryCourse.units.first { unit -> unit.questions.any { it.stage == TheoryStage.APPLY && it.competencyCase && it.numeric != null } }
        startUnit(theory, unit, "Решить задачу без подсказок →")
        if (current(theory).numeric == null) choose(theory, current(theory))
        // Kept to show that a non-number is refused beside the field, without being recorded and
        // without setting error. The valid number then adds exactly one answer, read from attempt
        // if it finished the attempt, otherwise from the active ledger entry.
        val answered = theory.state.value.ledger.active!!.answers.size
        numericField().performTextInput("двести")
        numericField().performImeAction()
        rule.onNodeWithText("Введите число без формулы и единицы", substring = true).assertExists()
        settle(theory)
        assertEquals(answered, theory.state.value.ledger.active!!.answers.size)
        assertEquals(null, theory.state.value.error)
        numericField().performTextReplacement(current(theory).numeric!!.expected.toBigDecimal().toPlainString())
        numericField().performImeAction()
        settle(theory)
        assertEquals(answered + 1, theory.state.value.run { attempt?.answers ?: ledger.active!!.answers }.size)
    }

    @Test
    fun experimentsDuringAHintFreeAttemptAskFirst() {
        val theory = openUnlockedApp()
        startUnit(theory, TheoryCourse.units.first(), "Решить задачу без подсказок →")
        // "‹" and "← Назад" lead from the question back to the theory home, whose experiments link
        // must ask first; confirming sets helpUsed and opens the workshop catalogue.
        rule.onNodeWithText("‹").performClick()
        rule.onNodeWithText("← Назад").performScrollTo().performClick()
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Опыты со схемами", substring = true))
        rule.onNodeWithText("Опыты со схемами", substring = true).performClick()
        rule.onNodeWithText("Открыть учебные материалы?").assertExists()
        rule.onNodeWithText("Открыть материалы").performClick()
        settle(theory)
        assertEquals(true, theory.state.value.ledger.active?.helpUsed)
        rule.onNodeWithText("Найти задание").assertExists()
    }

    @Test
    fun homeShowsLockedUnitsAndAUnitLeadsToAccess() {
        // Without the test-build flag the units are locked: clicking one calls the access callback
        // once and does not open the unit's page.
        open()
        rule.onNodeWithText("ЭлектроНавык").assertExists()
        rule.onNodeWithText("Начать итоговую проверку").assertDoesNotExist()
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Опасность электрического тока"))
        rule.onAllNodesWithText("Полная программа").onFirst().assertExists()
        rule.onNodeWithText("Опасность электрического тока").performClick()
        assertEquals(1, access)
        rule.onNodeWithText("Ещё раз проверить понимание").assertDoesNotExist()
    }

    @Test
    fun homeJumpsToAccessAndPractice() {
        open()
        // Each link calls only its own callback, so both counters end at 1.
        rule.onNodeWithText("Доступ к полной программе").performClick()
        rule.onNodeWithText("Опыты со схемами", substring = true).performClick()
        assertEquals(1 to 1, access to practice)
    }

    @Test
    fun loadErrorIsShownAndRetried() {
        initializePlatformStorage(context)
        // One load creates the database, and close releases it before the file is opened directly.
        // The stored payload '{' cannot be parsed, so the next load fails and a retry button
        // shows; after the row is deleted, the retry loads cleanly.
        createPlatformRepository().apply { runBlocking { loadTheory() } }.close()
        val file = context.getDatabasePath("circuit-practice.db").absolutePath
        val sql = { statement: String -> BundledSQLiteDriver().open(file).apply { execSQL(statement) }.close() }
        sql("INSERT INTO theory_learning (id, payload) VALUES (1, '{')")
        val theory = open()
        rule.onNodeWithText("Повторить").assertExists()
        sql("DELETE FROM theory_learning")
        rule.onNodeWithText("Повторить").performClick()
        settle(theory)
        rule.onNodeWithText("Повторить").assertDoesNotExist()
    }
}
