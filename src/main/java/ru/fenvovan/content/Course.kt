/*
 * Holds the course catalogue as two lazily built lists, modules and lessons, each decoded from
 * embedded JSON and then extended with the ExpandedCourse entries. Both lists use one strict Json
 * instance and are built on first access, then cached.
 */
package ru.fenvovan.content

import kotlinx.serialization.json.Json

object Course {

    /**
     * With ignoreUnknownKeys false, any JSON key without a matching CourseModule or Lesson
     * property throws during decoding, and that first access fails.
     */
    private val json = Json {
        ignoreUnknownKeys = false
    }

    // Built-in modules decoded from the embedded JSON, followed by the expanded course modules.
    val modules: List<CourseModule> by lazy {
        // Defines M01 to M08, each with lessons suffixed -01 to -08 and a prerequisite on the
        // previous module (M01 has none). These built-in modules come before the expanded ones.
        json.decodeFromString<List<CourseModule>>(
            "[{\"id\":\"M01\",\"title\":\"\u041e\u0441\u043d\u043e\u0432\u044b \u0446\u0435\u043f\u0438\",\"prerequisites\":[],\"lessonIds\":[\"M01-01\",\"M01-02\",\"M01-03\",\"M01-04\",\"M01-05\",\"M01-06\",\"M01-07\",\"M01-08\"]},{\"id\":\"M02\",\"title\":\"\u0412\u044b\u043a\u043b\u044e\u0447\u0430\u0442\u0435\u043b\u0438\",\"prerequisites\":[\"M01\"],\"lessonIds\":[\"M02-01\",\"M02-02\",\"M02-03\",\"M02-04\",\"M02-05\",\"M02-06\",\"M02-07\",\"M02-08\"]},{\"id\":\"M03\",\"title\":\"\u041d\u0435\u0441\u043a\u043e\u043b\u044c\u043a\u043e \u043d\u0430\u0433\u0440\u0443\u0437\u043e\u043a\",\"prerequisites\":[\"M02\"],\"lessonIds\":[\"M03-01\",\"M03-02\",\"M03-03\",\"M03-04\",\"M03-05\",\"M03-06\",\"M03-07\",\"M03-08\"]},{\"id\":\"M04\",\"title\":\"\u041c\u043e\u043d\u0442\u0430\u0436 \u0438 \u043e\u0431\u043e\u0437\u043d\u0430\u0447\u0435\u043d\u0438\u044f\",\"prerequisites\":[\"M03\"],\"lessonIds\":[\"M04-01\",\"M04-02\",\"M04-03\",\"M04-04\",\"M04-05\",\"M04-06\",\"M04-07\",\"M04-08\"]},{\"id\":\"M05\",\"title\":\"\u041a\u043d\u043e\u043f\u043a\u0438 \u0438 \u0440\u0435\u043b\u0435\",\"prerequisites\":[\"M04\"],\"lessonIds\":[\"M05-01\",\"M05-02\",\"M05-03\",\"M05-04\",\"M05-05\",\"M05-06\",\"M05-07\",\"M05-08\"]},{\"id\":\"M06\",\"title\":\"\u0418\u0437\u043c\u0435\u0440\u0435\u043d\u0438\u044f\",\"prerequisites\":[\"M05\"],\"lessonIds\":[\"M06-01\",\"M06-02\",\"M06-03\",\"M06-04\",\"M06-05\",\"M06-06\",\"M06-07\",\"M06-08\"]},{\"id\":\"M07\",\"title\":\"\u041f\u0435\u0440\u0435\u043c\u0435\u043d\u043d\u044b\u0439 \u0442\u043e\u043a \u0438 \u0437\u0430\u0449\u0438\u0442\u0430\",\"prerequisites\":[\"M06\"],\"lessonIds\":[\"M07-01\",\"M07-02\",\"M07-03\",\"M07-04\",\"M07-05\",\"M07-06\",\"M07-07\",\"M07-08\"]},{\"id\":\"M08\",\"title\":\"\u0414\u0438\u0430\u0433\u043d\u043e\u0441\u0442\u0438\u043a\u0430\",\"prerequisites\":[\"M07\"],\"lessonIds\":[\"M08-01\",\"M08-02\",\"M08-03\",\"M08-04\",\"M08-05\",\"M08-06\",\"M08-07\",\"M08-08\"]}]"
        ) + ExpandedCourse.modules
    }

    val lessons: List<LessonDefinition> by lazy {
        // trim stops a trailing newline from producing an empty line, and \r? accepts CRLF, so
        // "a\r\nb\n" splits into a and b; every remaining line must be one complete LessonDefinition object.
        LESSONS_JSON.trim().split(Regex("\r?\n"))
            .map { json.decodeFromString<LessonDefinition>(it) }
            .let { it + ExpandedCourse.lessons }
    }
}
