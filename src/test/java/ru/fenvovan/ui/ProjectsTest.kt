/*
 * Robolectric tests of the projects screen in MainActivity: creating, opening, renaming, copying,
 * deleting, restoring and importing projects. Two wait helpers carry the tests. until idles the UI
 * and then checks a condition. shows waits for a text to appear or to disappear. Both give up
 * after 5 seconds. newProject goes from the list through the power choice into the workshop and
 * back, so a test that uses it starts with a listed "Новая цепь" project. After each test, settle
 * waits for the controller's saving flag to drop so that no save is still running when the test
 * ends.
 */
package ru.fenvovan.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.fenvovan.android.MainActivity
import ru.fenvovan.content.Course
import ru.fenvovan.data.CircuitArchive
import ru.fenvovan.domain.CircuitDocument
import ru.fenvovan.domain.ModelProfile
import ru.fenvovan.presentation.WorkshopController

@RunWith(RobolectricTestRunner::class)
class ProjectsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val controller get() = ViewModelProvider(rule.activity)[WorkshopController::class.java]

    @After
    fun settle() = until { !controller.state.value.saving }

    /**
     * waitForIdle runs inside the condition, so every poll first lets pending UI work finish;
     * waitUntil throws after 5,000 ms.
     */
    private fun until(done: () -> Boolean) = rule.waitUntil(5_000) { rule.waitForIdle(); done() }

    /**
     * Counts matching nodes on each poll; with present = false it waits until none are left, which
     * is how leaving a screen is detected.
     */
    private fun shows(text: String, present: Boolean = true) = rule.waitUntil(5_000) {
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() == present
    }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    private fun back() = rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    // The projects screen is left for the workshop.
    private fun inWorkshop() = shows("+ Новый проект", present = false)

    /**
     * power is the label of the power option offered for a new project, and the default picks
     * direct current. Back returns to the list, where the project shows under its default title.
     * The wait on saving keeps later steps from running before the project is stored.
     */
    private fun newProject(power: String = "Постоянный ток") {
        click("Проекты")
        click("+ Новый проект")
        click(power)
        inWorkshop()
        back()
        shows("Новая цепь")
        until { !controller.state.value.saving }
    }

    /**
     * Opens the menu of the node whose content description is exactly title, then clicks item in
     * it.
     */
    private fun menu(title: String, item: String) {
        rule.onNodeWithContentDescription(title).performClick()
        click(item)
    }

    /**
     * Writes the bytes to a temp file and taps Import. It then answers the activity-for-result
     * intent that the import started with RESULT_OK and the file's Uri, standing in for a document
     * picker through Robolectric's shadow activity.
     */
    private fun pick(bytes: ByteArray) {
        val file = File.createTempFile("circuit", ".fenvovan").apply { writeBytes(bytes) }
        click("Проекты")
        click("Импорт")
        rule.waitForIdle()
        val activity = shadowOf(rule.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun newProjectOpensInTheWorkshopAndIsListed() {
        newProject("Переменный ток")
        // The alternating-current option must set the document's model profile to
        // AC_SINGLE_PHASE_RESISTIVE_RMS.
        assertEquals(ModelProfile.AC_SINGLE_PHASE_RESISTIVE_RMS, controller.state.value.document.modelProfile)
    }

    @Test
    fun lessonProjectsAreListedApartFromPersonalOnes() {
        // Opening a lesson creates a lesson project, which must be listed under "Задания" and
        // absent under "Личные".
        val lesson = Course.lessons.first { it.id == Course.modules.first().lessonIds.first() }
        rule.onNodeWithTag(lesson.id).performClick()
        until { controller.state.value.lesson?.id == lesson.id }
        back()
        click("Проекты")
        click("Задания")
        shows(lesson.title)
        click("Личные")
        shows(lesson.title, present = false)
    }

    @Test
    fun openingAProjectGoesToTheWorkshop() {
        newProject()
        click("Новая цепь")
        inWorkshop()
    }

    @Test
    fun renamedProjectIsFoundBySearch() {
        newProject()
        menu("Новая цепь", "Переименовать")
        // The rename field is the editable node holding the current title. After saving, onNode
        // must find exactly one editable node, the list's search field, so the same matcher types
        // queries: "кухн" still finds the project, and "гараж" hides it.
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
        // The snackbar's undo action must bring the deleted project back to the list.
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
    fun exportedArchiveIsImportedOpenedAndListed() {
        // The archive comes from CircuitArchive.export on a document with id p1 and a title, so
        // the import must open the workshop on that document and then list it under the same
        // title.
        pick(CircuitArchive.export(CircuitDocument("p1", title = "Щит гаража")))
        inWorkshop()
        until { controller.state.value.document.title == "Щит гаража" }
        back()
        shows("Щит гаража")
    }

    @Test
    fun badFileShowsTheImportError() {
        // Bytes that are not a ZIP archive must show the damaged-archive message while the list
        // stays on screen.
        pick("not a circuit".encodeToByteArray())
        shows("Повреждённый ZIP архив")
        shows("+ Новый проект")
    }
}
