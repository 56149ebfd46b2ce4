package ru.fenvovan.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.fenvovan.content.Course
import ru.fenvovan.data.CircuitArchive
import ru.fenvovan.data.createPlatformRepository
import ru.fenvovan.data.initializePlatformStorage
import ru.fenvovan.domain.CircuitDocument
import ru.fenvovan.presentation.WorkshopController

@RunWith(RobolectricTestRunner::class)
class ProjectsTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    private lateinit var controller: WorkshopController
    private var opened = 0

    @Before
    fun start() {
        initializePlatformStorage(RuntimeEnvironment.getApplication())
        controller = WorkshopController(createPlatformRepository())
        rule.setContent { ProjectsScreen(controller, { opened++ }, {}) }
    }

    @After
    fun close() {
        until { !controller.state.value.saving }
        controller.repository.close()
    }

    private fun until(done: () -> Boolean) = rule.waitUntil(5_000) { rule.waitForIdle(); done() }

    private fun shows(text: String, present: Boolean = true) = rule.waitUntil(5_000) {
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() == present
    }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    private fun newProject() {
        click("+ Новый проект")
        click("Постоянный ток")
        shows("Новая цепь")
        until { !controller.state.value.saving }
    }

    private fun menu(title: String, item: String) {
        rule.onNodeWithContentDescription(title).performClick()
        click(item)
    }

    private fun pick(bytes: ByteArray) {
        val file = File.createTempFile("circuit", ".fenvovan").apply { writeBytes(bytes) }
        click("Импорт")
        rule.waitForIdle()
        val activity = shadowOf(rule.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun newProjectOpensInTheWorkshopAndIsListed() {
        newProject()
        assertEquals(1, opened)
    }

    @Test
    fun lessonProjectsAreListedApartFromPersonalOnes() {
        val lesson = Course.lessons.first()
        rule.runOnIdle { controller.startLesson(lesson) }
        click("Задания")
        shows(lesson.title)
        click("Личные")
        shows(lesson.title, present = false)
    }

    @Test
    fun openingAProjectGoesToTheWorkshop() {
        newProject()
        click("Новая цепь")
        assertEquals(2, opened)
    }

    @Test
    fun renamedProjectIsFoundBySearch() {
        newProject()
        menu("Новая цепь", "Переименовать")
        rule.onNode(hasSetTextAction() and hasText("Новая цепь")).performTextReplacement("Щит кухни")
        click("Сохранить")
        shows("Щит кухни")
        rule.onNode(hasSetTextAction()).performTextReplacement("кухн")
        shows("Щит кухни")
        rule.onNode(hasSetTextAction()).performTextReplacement("гараж")
        shows("Щит кухни", present = false)
    }

    @Test
    fun copyIsAddedToPersonalProjects() {
        newProject()
        menu("Новая цепь", "Копировать")
        shows("Новая цепь — копия")
    }

    @Test
    fun deletionIsUndoneFromTheSnackbar() {
        newProject()
        menu("Новая цепь", "Удалить")
        shows("Новая цепь", present = false)
        click("Отменить")
        shows("Новая цепь")
    }

    @Test
    fun deletedProjectIsRestoredFromTheDeletedList() {
        newProject()
        menu("Новая цепь", "Удалить")
        shows("Новая цепь", present = false)
        click("Удалённые проекты")
        click("Восстановить")
        shows("Новая цепь")
    }

    @Test
    fun exportedArchiveIsImportedAndOpened() {
        pick(CircuitArchive.export(CircuitDocument("p1", title = "Щит гаража")))
        shows("Щит гаража")
        until { opened == 1 }
    }

    @Test
    fun badFileShowsTheImportError() {
        pick("not a circuit".encodeToByteArray())
        shows("Повреждённый ZIP архив")
        assertEquals(0, opened)
    }
}
