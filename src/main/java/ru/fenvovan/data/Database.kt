/*
 * Holds the hand-written schema migrations from version 1 to 5, the JSON settings used for stored
 * payloads, and the builder setup for CircuitDatabase. An old database is upgraded through these
 * migrations one after another, each moving it closer to the schema checked in onValidateSchema.
 * The builder installs the bundled SQLite driver, an IO dispatcher for queries and all four
 * migrations.
 */
package ru.fenvovan.data

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.Json

/**
 * Existing project rows get NULL in the new backupJson column.
 */
val MIGRATION_1_2 = object : Migration(1, 2) { override fun migrate(connection: SQLiteConnection) { connection.prepare("ALTER TABLE projects ADD COLUMN backupJson TEXT DEFAULT NULL").use { it.step() } } }
/**
 * The table is created without backupPayload; MIGRATION_3_4 adds that column.
 */
val MIGRATION_2_3 = object : Migration(2, 3) { override fun migrate(connection: SQLiteConnection) { connection.prepare("CREATE TABLE IF NOT EXISTS theory_learning (id INTEGER NOT NULL, payload TEXT NOT NULL, PRIMARY KEY(id))").use { it.step() } } }
val MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(connection: SQLiteConnection) {
        connection.prepare("ALTER TABLE theory_learning ADD COLUMN backupPayload TEXT DEFAULT NULL").use { it.step() }
        // Starts every existing row with a backup equal to its current payload. The IS NULL filter
        // keeps any backup already set from being overwritten.
        connection.prepare("UPDATE theory_learning SET backupPayload = payload WHERE backupPayload IS NULL").use { it.step() }
        // The recovery table starts empty; no existing data is copied into it.
        connection.prepare("CREATE TABLE IF NOT EXISTS theory_recovery_originals (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, payload TEXT NOT NULL, capturedAt INTEGER NOT NULL)").use { it.step() }
    }
}
val MIGRATION_4_5 = object : Migration(4, 5) { override fun migrate(connection: SQLiteConnection) {
    connection.prepare("ALTER TABLE projects ADD COLUMN activeAttemptId TEXT DEFAULT NULL").use { it.step() }
    // instrumentStateJson is itself a JSON string, which is why alternateVariant needs a nested
    // json_extract. For example, a snapshot of
    // {"activeAttemptId":"a1","instrumentStateJson":"{\"alternateVariant\":1}"} yields
    // activeAttemptId a1 and alternateVariant 1. Rows with a NULL lessonId, or with neither JSON
    // valid, keep NULL in both columns.
    connection.prepare("ALTER TABLE projects ADD COLUMN alternateVariant INTEGER DEFAULT NULL").use { it.step() }
    // Fill the new lesson columns from the stored snapshot JSON, falling back to the backup copy when the snapshot is invalid.
    connection.prepare("""
        UPDATE projects SET activeAttemptId = json_extract(CASE WHEN json_valid(snapshotJson) THEN snapshotJson WHEN json_valid(backupJson) THEN backupJson END, '$.activeAttemptId'),
            alternateVariant = CASE WHEN json_valid(json_extract(CASE WHEN json_valid(snapshotJson) THEN snapshotJson WHEN json_valid(backupJson) THEN backupJson END, '$.instrumentStateJson')) THEN json_extract(json_extract(CASE WHEN json_valid(snapshotJson) THEN snapshotJson WHEN json_valid(backupJson) THEN backupJson END, '$.instrumentStateJson'), '$.alternateVariant') END
        WHERE lessonId IS NOT NULL
    """.trimIndent()).use { it.step() }
} }

/**
 * ignoreUnknownKeys makes decoding skip keys that have no matching property instead of failing.
 * encodeDefaults writes properties even when they equal their defaults.
 */
internal val storageJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

/**
 * A database at a version with no migration path to 5 cannot be opened, since no destructive
 * fallback is configured here. Suspend queries run on Dispatchers.IO.
 */
fun buildCircuitDatabase(builder: androidx.room.RoomDatabase.Builder<CircuitDatabase>): CircuitDatabase =
    builder
        .setDriver(BundledSQLiteDriver())
        .setQueryCoroutineContext(Dispatchers.IO)
        .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5)
        .build()

// Wraps storage errors in StorageFailure while letting coroutine cancellation pass through.
private suspend fun <T> storageOperation(message: String, action: () -> T): T =
    try { action() }
    catch (exception: CancellationException) { throw exception }
    catch (exception: Exception) { throw StorageFailure(message, exception) }
