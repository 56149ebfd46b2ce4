package ru.fenvovan.ui

import android.os.Looper
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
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
import ru.fenvovan.data.createPlatformRepository
import ru.fenvovan.data.initializePlatformStorage
import ru.fenvovan.presentation.CommerceController
import ru.fenvovan.presentation.TheoryController

// Without paid access CourseAccess leaves every unit locked (its free-unit literal is blank), so
// studying, checks, results and discarding are behind the gate; these tests cover what a user reaches.
@RunWith(RobolectricTestRunner::class)
class TheoryScreenTest {
    @get:Rule val rule = createComposeRule()
    private val context = RuntimeEnvironment.getApplication()
    private var practice = 0
    private var access = 0

    // The controller resumes on the main looper, which waitUntil alone does not run.
    private fun settle(theory: TheoryController) = rule.waitUntil(5_000) {
        shadowOf(Looper.getMainLooper()).idle()
        theory.state.value.run { !loading && !saving }
    }

    private fun open(): TheoryController {
        initializePlatformStorage(context)
        val theory = TheoryController(createPlatformRepository())
        rule.setContent { TheoryScreen(theory, CommerceController(), { practice++ }, { access++ }, {}, {}) }
        settle(theory)
        return theory
    }

    @Test
    fun homeShowsLockedUnitsAndAUnitLeadsToAccess() {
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
        rule.onNodeWithText("Доступ к полной программе").performClick()
        rule.onNodeWithText("Опыты со схемами", substring = true).performClick()
        assertEquals(1 to 1, access to practice)
    }

    @Test
    fun loadErrorIsShownAndRetried() {
        initializePlatformStorage(context)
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
