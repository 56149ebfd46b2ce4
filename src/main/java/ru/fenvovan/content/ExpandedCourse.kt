/*
 * Holds the extra course modules and lessons, decoded lazily from embedded JSON on first access
 * with one shared strict parser.
 */
package ru.fenvovan.content

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

object ExpandedCourse {
    private val json: Json = Json {
        // Any key not declared on CourseModule or LessonDefinition makes decoding throw, so the
        // embedded JSON must match those classes exactly.
        ignoreUnknownKeys = false
    }

    val modules: List<CourseModule> by lazy {
        // Three modules with eight lesson ids each; a malformed entry throws when modules is first
        // read.
        json.decodeFromString("""[{"id":"M09","title":"Контакты реальных устройств","prerequisites":["M05"],"lessonIds":["M09-01","M09-02","M09-03","M09-04","M09-05","M09-06","M09-07","M09-08"]},{"id":"M10","title":"Питание и нагрузки","prerequisites":["M07"],"lessonIds":["M10-01","M10-02","M10-03","M10-04","M10-05","M10-06","M10-07","M10-08"]},{"id":"M11","title":"Регулировка и сигналы","prerequisites":["M06"],"lessonIds":["M11-01","M11-02","M11-03","M11-04","M11-05","M11-06","M11-07","M11-08"]}]""")
    }

    /**
     * Decoded once, on first read.
     */
    val lessons: List<LessonDefinition> by lazy { loadLessons() }

    // One LessonDefinition object per line, as in Course.lessons.
    private fun loadLessons(): List<LessonDefinition> =
        EXPANDED_LESSONS_JSON.trim().split(Regex("\r?\n")).map { json.decodeFromString<LessonDefinition>(it) }
}
