/*
 * Checks the course content as a whole: the content-pack validator must report a pass, and every
 * lesson id that a module lists must match an existing lesson.
 */
package ru.fenvovan.content

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.fenvovan.assessment.ContentPackValidator

class CourseContentTest {
    @Test
    fun contentPackValidatesWithoutFailures() {
        val report = ContentPackValidator.validate()
        // The joined issues become the failure message, so a failing run prints every issue.
        assertTrue(report.issues.joinToString("\n"), report.passed)
    }

    @Test
    fun everyModuleLessonResolvesToALesson() {
        val lessonIds = Course.lessons.map { it.id }.toSet()
        // Comparing against an empty list makes a failure print the unmatched ids themselves.
        assertEquals(emptyList<String>(), Course.modules.flatMap { it.lessonIds }.filterNot(lessonIds::contains))
    }
}
