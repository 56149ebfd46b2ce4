package ru.fenvovan.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.fenvovan.content.Course
import ru.fenvovan.data.createPlatformRepository
import ru.fenvovan.data.initializePlatformStorage
import ru.fenvovan.domain.PinRef
import ru.fenvovan.presentation.SessionMode
import ru.fenvovan.presentation.TheoryController
import ru.fenvovan.presentation.WorkshopController

@RunWith(RobolectricTestRunner::class)
class WorkshopLessonTest {
    @get:Rule val rule = createComposeRule()
    private lateinit var c: WorkshopController

    // The lesson parts as the workshop screen places them, with the result screen in place of the lesson once checked.
    private fun open(lessonId: String) {
        initializePlatformStorage(RuntimeEnvironment.getApplication())
        c = WorkshopController(createPlatformRepository())
        val theory = TheoryController(c.repository)
        rule.setContent {
            val s by c.state.collectAsState()
            if (s.mode == SessionMode.LessonResult) LessonResultScreen(c) {}
            else Column(Modifier.verticalScroll(rememberScrollState())) {
                WorkshopMessages(c); PowerControls(c, false); MeterPanel(c); ReadingsPanel(c); LessonPanel(c, theory, {}, {})
            }
        }
        until { !c.settingsPersistence.value.loading }
        c.startLesson(Course.lessons.first { it.id == lessonId })
    }

    @After
    fun close() { until { !c.state.value.saving }; c.repository.close() }

    // The controller resumes on the main looper, which the compose rule's own waiting does not run.
    private fun until(done: () -> Boolean) {
        repeat(1_000) { shadowOf(Looper.getMainLooper()).idle(); rule.waitForIdle(); if (done()) return; Thread.sleep(10) }
        throw AssertionError("Timed out in ${c.state.value}")
    }
    // The controller refuses an action while the previous save runs, as it tells the user.
    private fun click(text: String) { until { !c.state.value.saving }; rule.onNodeWithText(text).performScrollTo().performClick() }
    private fun shown(text: String) = until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun pins(vararg ends: String) = ends.forEach { c.pin(PinRef(it.substringBefore('.'), it.substringAfter('.'))) }
    private fun checked() { click("Проверить задание"); until { c.state.value.mode == SessionMode.LessonResult } }

    @Test
    fun builtCircuitLightsTheLampWithTheSwitchAndPasses() {
        open("M01-03")
        pins("V1.+", "S1.1", "S1.2", "L1.1", "L1.2", "V1.-")
        click("Включить питание")
        click("Открыть показания цепи")
        shown(": не светится")
        c.toggle("S1", true)
        shown(": светится")
        checked()
        shown("Задание выполнено")
    }

    @Test
    fun failingAttemptShowsItsReasons() {
        open("M01-03")
        checked()
        shown("Задание пока не выполнено")
        shown("ожидалось")
        click("Вернуться к схеме")
        until { c.state.value.mode == SessionMode.EditingPowerOff }
        shown("Проверить задание")
    }

    @Test
    fun meterMeasuresTheLampVoltage() {
        open("M06-01")
        pins("S1.2", "L1.1", "L1.2", "G1.-")
        c.toggle("S1", true)
        click("Включить питание")
        click("Поставить щупы")
        pins("L1.1", "L1.2")
        click("Измерить")
        shown("23,9")
        checked()
        shown("Задание выполнено")
    }

    @Test
    fun diagnosisTakesAHypothesisAndRepairsTheWire() {
        open("M08-02")
        click("Включить питание")
        listOf("L1.1", "L1.2", "L1.2", "G1.-").chunked(2).forEachIndexed { index, probes ->
            click("Поставить щупы"); pins(*probes.toTypedArray()); click("Измерить")
            until { c.state.value.measurements.size == index + 1 }
        }
        shown("Замеры неисправной цепи: 2 из 2")
        click("Обрыв")
        click("Выключить питание")
        c.select("w3")
        click("Исправить выбранное")
        shown("Действие выполнено")
        shown("Повторить диагностику")
    }

    @Test
    fun hintShowsTheFirstLevel() {
        open("M01-03")
        click("Подсказка")
        shown("Подсказка 1. Выключатель управляет лампой")
        assertEquals(1, c.state.value.hints)
    }

    @Test
    fun revealedSolutionPassesAndOffersTheOriginalTask() {
        open("M01-03")
        click("Показать решение")
        rule.onAllNodesWithText("Показать решение").onLast().performClick()
        until { c.state.value.solutionRevealed }
        shown("Показана готовая схема")
        checked()
        click("Решить с исходной схемы →")
        until { c.state.value.mode == SessionMode.EditingPowerOff && c.state.value.document.wires.isEmpty() }
    }
}
