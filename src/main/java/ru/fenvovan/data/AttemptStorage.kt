package ru.fenvovan.data

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Restore actual payloads and ignore corrupt or foreign rows, so a malformed
 * attempt is hidden instead of making all progress unavailable.
 */
object AttemptStorage {
    fun encode(attempt: StoredAttempt): String =
        storageJson.encodeToString(attempt)

    fun decodeRows(rows: List<AttemptEntity>): List<StoredAttempt> =
        rows.mapNotNull { entity ->
            try {
                storageJson.decodeFromString<StoredAttempt>(entity.payload)
                    .also {
                        // A payload whose id or lessonId differs from its row throws here and is
                        // dropped like any other undecodable row.
                        require(it.id == entity.id && it.lessonId == entity.lessonId) {
                            "История попытки не соответствует записи"
                        }
                    }
            } catch (e: Exception) {
                // Any failure hides only this row, so the remaining attempts still load.
                null
            }
        }
}
