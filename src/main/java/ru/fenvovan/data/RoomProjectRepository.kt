/*
 * Stores circuit projects, lesson attempts, user settings and theory progress through the DAO
 * returned by database.records(). Each project is saved as a JSON snapshot plus an identical
 * backup copy, and open falls back to the backup when the primary copy fails to decode or
 * validate. Most operations catch non-cancellation exceptions and rethrow them as StorageFailure
 * with a user-facing message, keeping the original error as the cause. CancellationException is
 * always rethrown unchanged so coroutine cancellation still propagates. The clock and id generator
 * are constructor parameters, so callers can supply fixed timestamps and ids.
 */
package ru.fenvovan.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import ru.fenvovan.domain.CircuitDocument
import ru.fenvovan.domain.TheoryLedger
import ru.fenvovan.domain.validateDocument

class RoomProjectRepository(
    private val database: CircuitDatabase,
    private val now: () -> Long = ::platformNowMillis,
    private val identifier: () -> String = { newIdentifier() },
) : ProjectRepository {
    // The DAO is fetched once at construction and shared by every method.
    private val dao = database.records()

    override fun observeProjects(): Flow<List<ProjectSummary>> = dao.observeProjects()

    override fun observeDeletedProjects(): Flow<List<ProjectSummary>> = dao.observeDeletedProjects()

    // Filtering happens in memory and ignores case; an empty query matches every title. Errors
    // here are not wrapped in StorageFailure.
    override suspend fun list(query: String): List<ProjectSummary> {
        val records = dao.projects()
        return records.filter { it.title.contains(query, ignoreCase = true) }
    }

    override suspend fun create(document: CircuitDocument, lessonId: String?): ProjectSnapshot {
        // The incoming id is always replaced, so creating from the same document twice yields two
        // separate projects.
        val snapshot = ProjectSnapshot(document = document.copy(id = identifier()), lessonId = lessonId)
        save(snapshot)
        return snapshot
    }

    override suspend fun save(snapshot: ProjectSnapshot) {
        // With a null attempt, only the project row is committed.
        saveSession(snapshot, attempt = null)
    }

    override suspend fun saveSession(snapshot: ProjectSnapshot, attempt: StoredAttempt?) {
        val sessionWriteFailure = "Не удалось сохранить проект и попытку. Повторите сохранение или экспортируйте схему."
        try {
            // Every check runs before any write, so a rejected snapshot leaves storage untouched;
            // the failed require becomes the cause of the StorageFailure.
            val issues = validateDocument(snapshot.document)
            require(issues.isEmpty()) { issues.joinToString { it.message } }
            require(snapshot.document.title.isNotBlank()) { "Введите название проекта" }
            attempt?.let {
                // For example, a snapshot with activeAttemptId "a1" and lessonId "L1" only accepts
                // an attempt with id "a1" and lessonId "L1".
                require(snapshot.activeAttemptId == it.id && snapshot.lessonId == it.lessonId) {
                    "Попытка не соответствует сохраняемому проекту"
                }
            }
            val json = storageJson.encodeToString(ProjectSnapshot.serializer(), snapshot)
            // One timestamp is shared by the attempt and the project row, so both rows carry the
            // same updatedAt.
            val timestamp = now()
            val committedAttempt = attempt?.copy(updatedAt = timestamp)
            val attemptRecord = committedAttempt?.let {
                AttemptEntity(
                    id = it.id,
                    lessonId = it.lessonId,
                    payload = AttemptStorage.encode(it),
                    updatedAt = timestamp,
                )
            }
            // Only lesson projects carry the alternate variant; unreadable instrument state is ignored.
            val alternateVariant = snapshot.instrumentStateJson?.takeIf { snapshot.lessonId != null }?.let { state ->
                runCatching { storageJson.decodeFromString(VariantIndex.serializer(), state).alternateVariant }.getOrNull()
            }
            // snapshotJson and backupJson get the same JSON, so both copies match after every
            // successful save.
            val record = ProjectEntity(
                id = snapshot.document.id,
                title = snapshot.document.title,
                snapshotJson = json,
                backupJson = json,
                updatedAt = timestamp,
                deletedAt = null,
                lessonId = snapshot.lessonId,
                activeAttemptId = snapshot.activeAttemptId,
                alternateVariant = alternateVariant,
            )
            // The project record and the optional attempt record go to the DAO in a single call.
            dao.commitSession(record, attemptRecord)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            throw StorageFailure(sessionWriteFailure, error)
        }
    }

    override suspend fun open(id: String): OpenedProject {
        val openFailure = "Проект не удалось открыть. Исходная запись сохранена."
        try {
            // A missing row raises IllegalArgumentException, which the outer catch wraps with the
            // open-failure message.
            val record = dao.project(id) ?: throw IllegalArgumentException("Проект не найден")
            // Soft-deleted projects cannot be opened until undoDelete restores them.
            require(record.deletedAt == null) { "Проект удалён. Сначала отмените удаление." }
            // The backup is tried only when the primary payload fails to decode or validate. With
            // no backup, the primary error propagates and recoveredFromBackup stays false.
            return try {
                OpenedProject(decodeSnapshot(record, record.snapshotJson))
            } catch (primary: Exception) {
                // If the backup also fails, its own error propagates instead of the primary one.
                val backup = record.backupJson ?: throw primary
                OpenedProject(decodeSnapshot(record, backup), recoveredFromBackup = true)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            throw StorageFailure(openFailure, error)
        }
    }

    private fun decodeSnapshot(record: ProjectEntity, payload: String): ProjectSnapshot {
        val snapshot = storageJson.decodeFromString(ProjectSnapshot.serializer(), payload)
        require(validateDocument(snapshot.document).isEmpty()) { "Повреждена схема" }
        // This rejects a payload that decodes and validates cleanly but belongs to a different
        // row's id.
        require(snapshot.document.id == record.id) { "Неверный идентификатор записи" }
        return snapshot
    }

    override suspend fun rename(id: String, title: String) {
        require(title.trim().isNotEmpty()) { "Введите название проекта" }
        // Because this goes through open, deleted or unreadable projects cannot be renamed. A
        // title like "  Схема  " is saved as "Схема", with both copies rewritten and a fresh
        // timestamp.
        val opened = open(id).snapshot
        save(opened.copy(document = opened.document.copy(title = title.trim())))
    }

    override suspend fun copy(id: String): ProjectSnapshot {
        val source = open(id).snapshot
        // The copy gets a new id and a suffixed title, for example "Мост" becomes "Мост — копия".
        // It is detached from any lesson and attempt, so save stores no alternate variant for it.
        val copy = source.copy(
            document = source.document.copy(id = identifier(), title = "${source.document.title} — копия"),
            lessonId = null,
            activeAttemptId = null,
        )
        save(copy)
        return copy
    }

    // The returned id is the token that undoDelete expects.
    override suspend fun softDelete(id: String): String {
        val deleteFailure = "Не удалось удалить проект"
        try {
            val timestamp = now()
            val updated = dao.markDeleted(id, timestamp)
            require(updated > 0) { "Проект не найден" }
            return id
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            throw StorageFailure(deleteFailure, error)
        }
    }

    override suspend fun undoDelete(token: String) {
        val restoreFailure = "Не удалось восстановить проект"
        try {
            val restored = dao.restoreDeleted(token, now())
            // If no row was restored but the project is already active, the call succeeds
            // silently, so repeating an undo is harmless.
            if (restored <= 0 && !dao.isActiveProject(token)) {
                throw IllegalArgumentException("Проект не найден")
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            throw StorageFailure(restoreFailure, error)
        }
    }

    override suspend fun saveAttempt(attempt: StoredAttempt) {
        val attemptWriteFailure = "Не удалось сохранить попытку"
        try {
            val timestamp = now()
            // The caller's updatedAt is always overwritten with the current clock value.
            val committed = attempt.copy(updatedAt = timestamp)
            val record = AttemptEntity(
                id = committed.id,
                lessonId = committed.lessonId,
                payload = AttemptStorage.encode(committed),
                updatedAt = committed.updatedAt,
            )
            dao.upsertAttempt(record)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            throw StorageFailure(attemptWriteFailure, error)
        }
    }

    override suspend fun attempts(lessonId: String?): List<StoredAttempt> {
        val attemptReadFailure = "Не удалось прочитать попытки"
        try {
            // A null lessonId returns attempts for every lesson; otherwise rows are filtered in
            // memory before decoding.
            return AttemptStorage.decodeRows(
                dao.attempts().filter { lessonId == null || it.lessonId == lessonId },
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            throw StorageFailure(attemptReadFailure, error)
        }
    }

    override suspend fun settings(): UserSettings {
        val settingsReadFailure = "Не удалось восстановить настройки"
        try {
            val record = dao.settings()
            // A missing row or a payload that fails validation falls back to defaults. A payload
            // that fails to decode is not caught here and becomes a StorageFailure.
            record?.payload?.let {
                val decoded = storageJson.decodeFromString(UserSettings.serializer(), it).let { stored -> runCatching { stored.validated() }.getOrNull() }
                if (decoded != null) return decoded
            }
            return UserSettings()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            throw StorageFailure(settingsReadFailure, error)
        }
    }

    override suspend fun saveSettings(settings: UserSettings) {
        val settingsWriteFailure = "Не удалось сохранить настройки"
        try {
            // The validated value, not the raw argument, is what gets stored; a validation error
            // aborts the write.
            val validated = settings.validated()
            val payload = storageJson.encodeToString(UserSettings.serializer(), validated)
            val record = SettingsEntity(payload = payload)
            dao.upsertSettings(record)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            throw StorageFailure(settingsWriteFailure, error)
        }
    }

    // Defaults are written before they are returned, so a failed write surfaces as StorageFailure
    // and no value is returned.
    override suspend fun resetSettings(): UserSettings = UserSettings().also { saveSettings(it) }

    // The recovery details from loadTheoryWithRecovery are dropped; only the ledger is returned.
    override suspend fun loadTheory(): TheoryLedger = loadTheoryWithRecovery().ledger

    override suspend fun loadTheoryWithRecovery(): OpenedTheory {
        val theoryReadFailure = "Не удалось восстановить обучение. Сохранённые данные оставлены без изменений."
        try {
            return TheoryStorage.open(dao.theory())
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            throw StorageFailure(theoryReadFailure, error)
        }
    }

    override suspend fun saveTheory(ledger: TheoryLedger) {
        val theoryWriteFailure = "Не удалось сохранить обучение. Повторите сохранение."
        try {
            // Encoding runs inside the try, so serialization errors are wrapped the same way as
            // DAO errors.
            dao.commitTheory(TheoryEntity(payload = TheoryStorage.encode(ledger)))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            throw StorageFailure(theoryWriteFailure, error)
        }
    }

    override fun close() {
        // Closing the database affects the DAO that every other method in this class relies on.
        database.close()
    }
}
