/*
 * Room data access for projects, play attempts, theory and settings. Projects are soft-deleted: a
 * non-null deletedAt hides a row from the active lists until restoreDeleted clears it. The open
 * @Transaction methods read the stored row and then write within one transaction. Saving through
 * commitProject or commitSession, rather than upsertProject, keeps the project's backup snapshot
 * up to date.
 */
package ru.fenvovan.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow
import ru.fenvovan.domain.validateDocument

@Dao
abstract class CircuitDao {
    @Query("SELECT * FROM projects WHERE deletedAt IS NULL ORDER BY updatedAt DESC")
    abstract fun observeProjects(): Flow<List<ProjectSummary>>

    @Query("SELECT * FROM projects WHERE deletedAt IS NOT NULL ORDER BY deletedAt DESC")
    abstract fun observeDeletedProjects(): Flow<List<ProjectSummary>>

    @Query("SELECT * FROM projects WHERE id = :id")
    abstract suspend fun project(id: String): ProjectEntity?

    @Query("SELECT id, title, updatedAt, deletedAt FROM projects WHERE deletedAt IS NULL ORDER BY updatedAt DESC")
    abstract suspend fun projects(): List<ProjectSummary>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun upsertProject(project: ProjectEntity)

    /** Refuses saves into a deleted project and keeps the last valid stored snapshot as the backup. */
    @Transaction
    @Suppress("TooGenericExceptionCaught")
    open suspend fun commitProject(project: ProjectEntity) {
        // The stored row is read inside the same transaction, so the backup chosen below is the
        // row that is about to be replaced.
        val current = project(project.id)
        require(current?.deletedAt == null) { "Проект удалён. Восстановите его явной отменой удаления." }
        val recoveryJson = current
            ?.let {
                // An unreadable or invalid stored snapshot falls back to the stored backup.
                runCatching { storageJson.decodeFromString<ProjectSnapshot>(it.snapshotJson) }.getOrNull()
            }
            ?.takeIf {
                // The stored snapshot becomes the backup only when it has no validation errors and
                // belongs to this row. For example, a snapshot whose document id differs from the
                // row id falls back to the older backupJson.
                validateDocument(it.document).isEmpty() && it.document.id == current?.id
            }
            ?.let { current?.snapshotJson }
            ?: current?.backupJson
        // With no stored row, or with neither stored field usable, the incoming project's own
        // backupJson is kept.
        upsertProject(project.copy(backupJson = recoveryJson ?: project.backupJson))
    }

    /**
     * Returns 1 when a live row was marked and 0 when the id is missing or already deleted, so a
     * repeated delete keeps the first timestamp.
     */
    @Query("UPDATE projects SET deletedAt = :time WHERE id = :id AND deletedAt IS NULL")
    abstract suspend fun markDeleted(id: String, time: Long): Int

    /**
     * Also bumps updatedAt, so a restored project sorts first in observeProjects.
     */
    @Query("UPDATE projects SET deletedAt = NULL, updatedAt = :time WHERE id = :id")
    abstract suspend fun restoreDeleted(id: String, time: Long): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun upsertAttempt(attempt: AttemptEntity)

    @Query("SELECT * FROM attempts ORDER BY timestamp DESC")
    abstract suspend fun attempts(): List<AttemptEntity>

    @Query("SELECT EXISTS(SELECT 1 FROM projects WHERE id = :id AND deletedAt IS NULL)")
    abstract suspend fun isActiveProject(id: String): Boolean

    /**
     * If commitProject rejects a deleted project, the exception rolls back the transaction and the
     * attempt is not stored.
     */
    @Transaction
    open suspend fun commitSession(project: ProjectEntity, attempt: AttemptEntity?) {
        commitProject(project)
        attempt?.let { upsertAttempt(it) }
    }

    @Query("SELECT * FROM theory WHERE id = 0")
    abstract suspend fun theory(): TheoryEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun upsertTheory(theory: TheoryEntity)

    @Insert
    abstract suspend fun archiveTheoryOriginal(recovery: TheoryRecoveryEntity)

    /** Archives a damaged stored theory original before writing the new theory. */
    @Transaction
    open suspend fun commitTheory(theory: TheoryEntity) {
        // prepareWrite gets the stored row and the decoded incoming payload. It returns the entity
        // to write and, when there is one, a damaged original to archive first.
        val write = TheoryStorage.prepareWrite(theory(), TheoryStorage.decode(theory.payload))
        write.damagedOriginal?.let {
            archiveTheoryOriginal(TheoryRecoveryEntity(payload = it, capturedAt = platformNowMillis()))
        }
        upsertTheory(write.entity)
    }

    @Query("SELECT * FROM settings WHERE id = 0")
    abstract suspend fun settings(): SettingsEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun upsertSettings(settings: SettingsEntity)
}
