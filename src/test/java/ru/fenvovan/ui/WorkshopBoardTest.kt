/*
 * Robolectric tests of the workshop board on a 900 by 1200 dp screen configuration. Most tests
 * open lesson M01-01, act through touch, keys or buttons, and then check the WorkshopController
 * state through s: components, wires, placements, camera zoom, selection and the current view.
 * Parts are found by the content description that LearnerLanguage.componentName builds from the
 * current document, and pins by descriptions such as "V1.+". waitForIdle follows each action
 * before state is read, so the checks see its result.
 */
package ru.fenvovan.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.withKeyDown
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.fenvovan.android.MainActivity
import ru.fenvovan.domain.ViewKind
import ru.fenvovan.presentation.LearnerLanguage
import ru.fenvovan.presentation.WorkshopController

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h1200dp")
class WorkshopBoardTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val controller get() = ViewModelProvider(rule.activity)[WorkshopController::class.java]
    /**
     * A getter, so each read returns the controller's state at that moment rather than a copy
     * taken earlier.
     */
    private val s get() = controller.state.value

    // The first lesson: source V1 and lamp L1, no wires yet.
    private fun openLesson() {
        rule.onNodeWithTag("M01-01").performClick()
        rule.waitForIdle()
    }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * The name is rebuilt from the current document on each call, so it follows the document after
     * edits.
     */
    private fun part(id: String) = rule.onNodeWithContentDescription(LearnerLanguage.componentName(s.document, id, true))

    @Test fun addsPartFromCatalogue() {
        openLesson()
        click("Добавить деталь")
        rule.onNodeWithContentDescription("Добавить Лампа 24 В · 6 Вт").performClick()
        rule.waitForIdle()
        // The lesson starts with two parts, so one added from the catalogue makes 3.
        assertEquals(3, s.document.components.size)
        rule.onNodeWithText("Добавлено", substring = true).assertExists()
    }

    @Test fun wiresTwoPinsOnceOnly() {
        openLesson()
        // The same pair of pins is wired twice; the second wire is refused, so the count stays at
        // 1 and notice holds the duplicate message.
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
        // A swipe of 150 by 60 px from the lamp's centre; the new mounting placement must pass x
        // 360 and y 160.
        part("L1").performTouchInput { swipe(center, center + Offset(150f, 60f)) }
        rule.waitForIdle()
        val moved = s.document.layout(ViewKind.MOUNTING).placements.getValue("L1")
        assertTrue(moved.x > 360.0 && moved.y > 160.0)
    }

    @Test fun rotatesPartFromItsMenu() {
        openLesson()
        part("L1").performTouchInput { longClick() }
        click("Повернуть")
        rule.waitForIdle()
        // A single rotate from the long-press menu turns the lamp to 90.
        assertEquals(90, s.document.layout(ViewKind.MOUNTING).placements.getValue("L1").rotation)
    }

    @Test fun editsParameterInProperties() {
        openLesson()
        part("L1").performClick()
        click("Свойства")
        // The first editable field edits parameter "r"; applying 50 must store 50.0 exactly.
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("50")
        rule.onAllNodesWithText("Применить")[0].performClick()
        rule.waitForIdle()
        assertEquals(50.0, s.document.component("L1")!!.value("r"), 0.0)
    }

    @Test fun refusesOutOfRangeParameterAndEmptyField() {
        openLesson()
        part("L1").performClick()
        click("Свойства")
        rule.onNodeWithText("Сопротивление, Ω").assertExists()
        // -5 must be refused with a message while r keeps its value of 96.0. An empty field shows
        // the prompt to enter a number without apply being pressed.
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("-5")
        rule.onAllNodesWithText("Применить")[0].performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Недопустимое значение", substring = true).assertExists()
        assertEquals(96.0, s.document.component("L1")!!.value("r"), 0.0)
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("")
        rule.onNodeWithText("Введите число").assertExists()
    }

    @Test fun linksRelayContactToCoil() {
        // A new direct-current project starts empty, so the added relay contact is the only
        // component and single() holds. Its last editable field takes K1, and linking sets
        // actuatorId to K1.
        click("Проекты")
        click("+ Новый проект")
        click("Постоянный ток")
        rule.waitForIdle()
        click("Добавить деталь")
        rule.onNode(hasSetTextAction()).performTextReplacement("реле NO")
        rule.onNodeWithContentDescription("Добавить Контакт реле NO").performClick()
        click("Свойства")
        rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("K1")
        click("Связать")
        rule.waitForIdle()
        assertEquals("K1", s.document.components.single().actuatorId)
    }

    @Test fun deletesUndoesAndRedoes() {
        openLesson()
        part("L1").performClick()
        // Delete, undo and redo through "↷" must remove L1, restore it and remove it again.
        rule.onNodeWithContentDescription("Удалить выделенное из схемы").performClick()
        rule.waitForIdle()
        assertNull(s.document.component("L1"))
        click("Отменить")
        rule.waitForIdle()
        assertTrue(s.document.component("L1") != null)
        click("↷")
        rule.waitForIdle()
        assertNull(s.document.component("L1"))
    }

    @Test fun undoesAndRedoesWithKeys() {
        openLesson()
        // Selection and deletion run through the controller on the UI thread. The key presses go
        // to the focused node, which onNode requires to exist exactly once; Ctrl+Z must restore L1
        // and Ctrl+Y must remove it again.
        rule.runOnIdle {
            controller.select("L1")
            controller.deleteSelected()
        }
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
        // The frame starts 10 px above and left of V1 and ends 10 px past L1's lower right corner,
        // so both parts lie inside it. A long press at the start comes first, then a swipe across.
        val start = Offset(first.left - 10f, first.top - 10f)
        rule.onRoot().performTouchInput { longClick(start) }
        rule.onRoot().performTouchInput { swipe(start, Offset(last.right + 10f, last.bottom + 10f)) }
        rule.waitForIdle()
        assertEquals(setOf("V1", "L1"), s.selectedIds)
        rule.onNodeWithText("Выбрано: 2").assertExists()
    }

    @Test fun tapsOnTheBoard() {
        openLesson()
        fun centre(contact: String) = rule.onNodeWithContentDescription(contact).fetchSemanticsNode().boundsInRoot.center
        fun tap(point: Offset) { rule.onRoot().performTouchInput { click(point) }; rule.waitForIdle() }
        // Converts the 60 and 28 dp offsets below into pixels for touch input.
        val dp = rule.density.density
        rule.onNodeWithContentDescription("V1.+").performClick()
        rule.onNodeWithContentDescription("L1.1").performClick()
        rule.waitForIdle()
        // Halfway along the wire, between the parts; the board moves as the bar below it changes.
        fun onWire() = (centre("V1.+") + centre("L1.1")) / 2f
        tap(onWire())
        rule.onNodeWithText("Провод · V1.+ ↔ L1.1").assertExists()
        // A point 60 dp above the wire's midpoint hits neither wire nor part, so the tap must
        // clear the selection.
        tap(onWire() - Offset(0f, 60f * dp))
        assertNull(s.selected)
        // While a wire end is awaited, a tap just below L1.2 offers it.
        rule.onNodeWithContentDescription("V1.-").performClick()
        tap(centre("L1.2") + Offset(0f, 28f * dp))
        // The offered pin is shown as a choice under its own name; picking it completes the second
        // wire.
        click("L1.2")
        rule.waitForIdle()
        assertEquals(2, s.document.wires.size)
        // The second wire runs along the first.
        tap(onWire())
        rule.onNodeWithText("Какой провод выбрать?").assertExists()
        // Picking the newer wire from the list must select it, and it is the last in wires.
        click("V1.- ↔ L1.2")
        rule.waitForIdle()
        assertEquals(s.document.wires.last().id, s.selected)
        // In the overview a tap on a part enlarges around it.
        repeat(3) { click("−"); rule.waitForIdle() }
        part("V1").performClick()
        rule.waitForIdle()
        // After three zoom-outs, a tap on a part must set the zoom to exactly 1.0.
        assertEquals(1.0, s.document.layout(ViewKind.MOUNTING).camera.zoom, 0.0)
    }

    @Test fun structuredEditorTakesTheBoardsPlace() {
        // Settings loading must end before the toggle and saving before leaving settings. The
        // lesson then opens in the structured editor: no pin nodes, and L1 named in text.
        rule.waitUntil(5_000) { rule.waitForIdle(); !controller.settingsPersistence.value.loading }
        click("Настройки")
        click("Структурный редактор")
        rule.waitUntil(5_000) { rule.waitForIdle(); !controller.settingsPersistence.value.saving }
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        openLesson()
        rule.onNodeWithContentDescription("V1.+").assertDoesNotExist()
        rule.onNodeWithText("(L1)", substring = true).assertExists()
    }

    @Test fun zoomsOutToOverviewAndEnlarges() {
        openLesson()
        repeat(3) { click("−"); rule.waitForIdle() }
        // Three zoom-out steps take the zoom below 0.55; the overview's enlarge button brings it
        // back to exactly 1.0.
        assertTrue(s.document.layout(ViewKind.MOUNTING).camera.zoom < 0.55)
        click("Обзор · Увеличить")
        rule.waitForIdle()
        assertEquals(1.0, s.document.layout(ViewKind.MOUNTING).camera.zoom, 0.0)
    }

    @Test fun switchesViews() {
        openLesson()
        click("Схема")
        rule.waitForIdle()
        // The schematic tab must switch the controller's view to SCHEMATIC.
        assertEquals(ViewKind.SCHEMATIC, s.view)
    }
}
