package ru.fenvovan.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.StateRestorationTester
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.withKeyDown
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.fenvovan.content.Course
import ru.fenvovan.data.createPlatformRepository
import ru.fenvovan.data.initializePlatformStorage
import ru.fenvovan.domain.ViewKind
import ru.fenvovan.presentation.CommerceController
import ru.fenvovan.presentation.LearnerLanguage
import ru.fenvovan.presentation.TheoryController
import ru.fenvovan.presentation.WorkshopController

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h1200dp")
class WorkshopBoardTest {
    @get:Rule val rule = createComposeRule()

    private val controller by lazy {
        initializePlatformStorage(RuntimeEnvironment.getApplication())
        WorkshopController(createPlatformRepository())
    }
    private val s get() = controller.state.value

    // The first lesson: source V1 and lamp L1, no wires yet.
    private fun openLesson() {
        controller.startLesson(Course.lessons.first { it.id == "M01-01" })
        show()
    }

    private fun show() {
        rule.setContent { WorkshopScreen(controller, CommerceController(), TheoryController(controller.repository), false, {}, {}, {}, {}) }
        rule.waitForIdle()
    }

    private fun part(id: String) = rule.onNodeWithContentDescription(LearnerLanguage.componentName(s.document, id, true))

    @Test fun addsPartFromCatalogue() {
        openLesson()
        rule.onNodeWithText("Добавить деталь").performClick()
        rule.onNodeWithContentDescription("Добавить Лампа 24 В · 6 Вт").performClick()
        rule.waitForIdle()
        assertEquals(3, s.document.components.size)
        rule.onNodeWithText("Добавлено", substring = true).assertExists()
    }

    @Test fun wiresTwoPinsOnceOnly() {
        openLesson()
        repeat(2) {
            rule.onNodeWithContentDescription("V1.+").performClick()
            rule.onNodeWithContentDescription("L1.1").performClick()
            rule.waitForIdle()
        }
        assertEquals(1, s.document.wires.size)
        assertEquals("Этот провод уже есть на схеме", s.notice)
    }

    @Test fun dragsPart() {
        openLesson()
        part("L1").performTouchInput { swipe(center, center + Offset(150f, 60f)) }
        rule.waitForIdle()
        val moved = s.document.layout(ViewKind.MOUNTING).placements.getValue("L1")
        assertTrue(moved.x > 360.0 && moved.y > 160.0)
    }

    @Test fun rotatesPartFromItsMenu() {
        openLesson()
        part("L1").performTouchInput { longClick() }
        rule.onNodeWithText("Повернуть").performClick()
        rule.waitForIdle()
        assertEquals(90, s.document.layout(ViewKind.MOUNTING).placements.getValue("L1").rotation)
    }

    @Test fun editsParameterInProperties() {
        openLesson()
        part("L1").performClick()
        rule.onNodeWithText("Свойства").performClick()
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("50")
        rule.onAllNodesWithText("Применить")[0].performClick()
        rule.waitForIdle()
        assertEquals(50.0, s.document.component("L1")!!.value("r"), 0.0)
    }

    @Test fun linksRelayContactToCoil() {
        controller.newProject()
        controller.add("RelayNO")
        controller.select(s.document.components.single().id)
        show()
        rule.onNodeWithText("Свойства").performClick()
        rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("K1")
        rule.onNodeWithText("Связать").performClick()
        rule.waitForIdle()
        assertEquals("K1", s.document.components.single().actuatorId)
    }

    @Test fun deletesUndoesAndRedoes() {
        openLesson()
        part("L1").performClick()
        rule.onNodeWithContentDescription("Удалить выделенное из схемы").performClick()
        rule.waitForIdle()
        assertNull(s.document.component("L1"))
        rule.onNodeWithText("Отменить").performClick()
        rule.waitForIdle()
        assertTrue(s.document.component("L1") != null)
        rule.onNodeWithText("↷").performClick()
        rule.waitForIdle()
        assertNull(s.document.component("L1"))
    }

    @Test fun undoesAndRedoesWithKeys() {
        openLesson()
        controller.select("L1")
        controller.deleteSelected()
        rule.onNode(isFocused()).performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.Z) } }
        rule.waitForIdle()
        assertTrue(s.document.component("L1") != null)
        rule.onNode(isFocused()).performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.Y) } }
        rule.waitForIdle()
        assertNull(s.document.component("L1"))
    }

    @Test fun selectsPartsWithAFrame() {
        openLesson()
        val first = part("V1").fetchSemanticsNode().boundsInRoot
        val last = part("L1").fetchSemanticsNode().boundsInRoot
        val start = Offset(first.left - 10f, first.top - 10f)
        rule.onRoot().performTouchInput { longClick(start) }
        rule.onRoot().performTouchInput { swipe(start, Offset(last.right + 10f, last.bottom + 10f)) }
        rule.waitForIdle()
        assertEquals(setOf("V1", "L1"), s.selectedIds)
        rule.onNodeWithText("Выбрано: 2").assertExists()
    }

    @Test fun zoomsOutToOverviewAndEnlarges() {
        openLesson()
        repeat(3) { rule.onNodeWithText("−").performClick(); rule.waitForIdle() }
        assertTrue(s.document.layout(ViewKind.MOUNTING).camera.zoom < 0.55)
        rule.onNodeWithText("Обзор · Увеличить").performClick()
        rule.waitForIdle()
        assertEquals(1.0, s.document.layout(ViewKind.MOUNTING).camera.zoom, 0.0)
    }

    @Test fun switchesViews() {
        openLesson()
        rule.onNodeWithText("Схема").performClick()
        rule.waitForIdle()
        assertEquals(ViewKind.SCHEMATIC, s.view)
    }

    @Test fun reopensItsProjectWhenShownAgain() {
        controller.startLesson(Course.lessons.first { it.id == "M01-01" })
        val id = s.document.id
        var shown = controller
        val restorer = StateRestorationTester(rule)
        restorer.setContent { WorkshopScreen(shown, CommerceController(), TheoryController(shown.repository), false, {}, {}, {}, {}) }
        rule.waitUntil(5_000) { runBlocking { controller.repository.list().any { it.id == id } } }
        // A fresh controller stands for the app after the process was ended.
        shown = WorkshopController(createPlatformRepository())
        restorer.emulateSavedInstanceStateRestore()
        rule.waitUntil(5_000) { shown.state.value.document.id == id }
    }

    @Test fun failedOpenOffersRetryAndBack() {
        controller.openProject("missing")
        show()
        rule.onNodeWithText("Повторить открытие").assertExists()
        rule.onNodeWithText("← Назад").performClick()
        rule.waitForIdle()
        assertNull(s.opening)
    }
}
