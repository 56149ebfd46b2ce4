/*
 * Tests the platform project repository against the app's SQLite database file under Robolectric.
 * It covers projects and attempts that survive reopening, a corrupt snapshot that falls back to a
 * backup, rename, copy, soft delete and undo, and settings that round-trip, reset and reject an
 * out-of-range scale. It also covers damaged theory data that recovers while its original text is
 * kept, and a hand-built version 1 schema that must migrate. Tests close a repository, sometimes
 * edit the file through rawSql, then open a new repository to see what was stored.
 */
package ru.fenvovan.data

import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.sqlite.execSQL
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.fenvovan.domain.CircuitDocument
import ru.fenvovan.domain.ComponentInstance
import ru.fenvovan.domain.PinRef
import ru.fenvovan.domain.TheoryAnswerRecord
import ru.fenvovan.domain.TheoryAttempt
import ru.fenvovan.domain.TheoryLedger
import ru.fenvovan.domain.TheoryStage
import ru.fenvovan.domain.Wire

@RunWith(RobolectricTestRunner::class)
class RoomProjectRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()
    private val document = CircuitDocument(
        id = "p1",
        components = listOf(ComponentInstance("S1", "SourceDC24"), ComponentInstance("R1", "Resistor")),
        wires = listOf(Wire("w1", PinRef("S1", "+"), PinRef("R1", "1"))),
        title = "Цепь",
    )

    /**
     * Storage is initialized before each repository is created, so a test can close one repository
     * and open another over the same database file.
     */
    private fun repository(): ProjectRepository {
        initializePlatformStorage(context)
        return createPlatformRepository()
    }

    /** Runs SQL on the app's database file behind the repository's back. */
    private fun rawSql(vararg statements: String) {
        val connection = BundledSQLiteDriver().open(context.getDatabasePath("circuit-practice.db").absolutePath)
        try { statements.forEach(connection::execSQL) } finally { connection.close() }
    }

    @Test
    fun savedProjectReopensWithItsAttempt() = runBlocking {
        val snapshot = ProjectSnapshot(document, lessonId = "M01-01", activeAttemptId = "a1")
        val attempt = StoredAttempt(id = "a1", lessonId = "M01-01", lessonVersion = 1, hintsUsed = 2, passed = true)
        // The first repository is closed before reopening, so the assertions below read what it
        // wrote rather than its in-memory state.
        repository().apply { saveSession(snapshot, attempt) }.close()

        val reopened = repository()
        assertEquals(OpenedProject(snapshot), reopened.open("p1"))
        val stored = reopened.attempts("M01-01").single()
        // updatedAt is set when the attempt is saved, so it is zeroed before the comparison and
        // only checked to be positive.
        assertEquals(attempt, stored.copy(updatedAt = 0))
        assertTrue(stored.updatedAt > 0)
        reopened.close()
    }

    @Test
    fun corruptSnapshotOpensFromBackup() = runBlocking {
        val created = repository().run { create(document).also { close() } }
        // Every project row's snapshot becomes invalid JSON, so open must fall back to the backup
        // and set recoveredFromBackup.
        rawSql("UPDATE projects SET snapshotJson = '{broken'")

        val reopened = repository()
        assertEquals(OpenedProject(created, recoveredFromBackup = true), reopened.open(created.document.id))
        reopened.close()
    }

    @Test
    fun renameCopyDeleteAndRestore() = runBlocking {
        val repository = repository()
        val id = repository.create(document).document.id
        // The surrounding spaces are trimmed, as the list below shows the title Щит.
        repository.rename(id, "  Щит  ")
        val copy = repository.copy(id)
        // A copy gets a new id and the source title with " — копия" appended.
        assertEquals(setOf(id to "Щит", copy.document.id to "Щит — копия"), repository.list().map { it.id to it.title }.toSet())
        // list takes a search text, and only the copy's title contains копия.
        assertEquals(listOf(copy.document.id), repository.list("копия").map { it.id })

        // softDelete returns the token that undoDelete takes; while deleted, the project leaves
        // list, appears among deleted projects, and open throws StorageFailure.
        val token = repository.softDelete(id)
        assertEquals(listOf(copy.document.id), repository.list().map { it.id })
        assertEquals(listOf(id), repository.observeDeletedProjects().first().map { it.id })
        assertTrue(runCatching { repository.open(id) }.exceptionOrNull() is StorageFailure)

        repository.undoDelete(token)
        assertEquals(setOf(id, copy.document.id), repository.list().map { it.id }.toSet())
        assertEquals("Щит", repository.open(id).snapshot.document.title)
        repository.close()
    }

    @Test
    fun settingsRoundTrip() = runBlocking {
        val chosen = UserSettings(theme = ThemePreference.DARK, textScale = 1.5f, soundEnabled = true)
        repository().apply { saveSettings(chosen) }.close()
        val reopened = repository()
        assertEquals(chosen, reopened.settings())
        // resetSettings returns the defaults, and a fresh read returns the same defaults
        // afterwards.
        assertEquals(UserSettings(), reopened.resetSettings())
        assertEquals(UserSettings(), reopened.settings())
        reopened.close()

        // A stored scale outside 100..200 % opens as the defaults.
        rawSql("UPDATE settings SET payload = '{\"theme\":\"DARK\",\"textScale\":3.0}'")
        repository().apply { assertEquals(UserSettings(), settings()) }.close()
    }

    @Test
    fun damagedTheoryRecoversFromBackupAndKeepsTheOriginal() = runBlocking {
        repository().apply { saveTheory(TheoryLedger()) }.close()
        // The stored ledger is overwritten with text that is not valid JSON.
        rawSql("UPDATE theory_learning SET payload = 'damaged'")

        val repository = repository()
        // Loading falls back to the backup, here the empty ledger saved above, and reports the
        // recovery.
        assertEquals(OpenedTheory(TheoryLedger(), recoveredFromBackup = true), repository.loadTheoryWithRecovery())
        val answer = TheoryAnswerRecord("q1", "T01", "a", correct = true, safetyCritical = false, submittedAt = 2)
        val next = TheoryLedger(attempts = listOf(TheoryAttempt("t1", TheoryStage.CHECK, listOf("T01"), 1, 1, 2, listOf(answer), passed = true)))
        // A save after recovery replaces the damaged payload, so the next load reports no
        // recovery.
        repository.saveTheory(next)
        assertEquals(OpenedTheory(next), repository.loadTheoryWithRecovery())
        repository.close()

        val connection = BundledSQLiteDriver().open(context.getDatabasePath("circuit-practice.db").absolutePath)
        // Steps through every row of theory_recovery_originals until step returns false; the
        // damaged text must be there exactly once.
        val archived = connection.prepare("SELECT payload FROM theory_recovery_originals").use { generateSequence { if (it.step()) it.getText(0) else null }.toList() }
        connection.close()
        assertEquals(listOf("damaged"), archived)
    }

    @Test
    fun versionOneDatabaseMigrates() = runBlocking {
        val snapshot = ProjectSnapshot(document, lessonId = "M01-01", activeAttemptId = "a1", instrumentStateJson = "{\"alternateVariant\":true}")
        val connection = BundledSQLiteDriver().open(context.getDatabasePath("circuit-practice.db").absolutePath)
        // Builds the version 1 schema by hand, with only the projects, attempts and settings
        // tables, and sets user_version to 1 so the repository must upgrade the file when it opens
        // it.
        connection.execSQL("CREATE TABLE projects (id TEXT NOT NULL, title TEXT NOT NULL, snapshotJson TEXT NOT NULL, updatedAt INTEGER NOT NULL, deletedAt INTEGER, lessonId TEXT, PRIMARY KEY(id))")
        connection.execSQL("CREATE TABLE attempts (id TEXT NOT NULL, lessonId TEXT NOT NULL, payload TEXT NOT NULL, updatedAt INTEGER NOT NULL, PRIMARY KEY(id))")
        connection.execSQL("CREATE TABLE settings (id INTEGER NOT NULL, payload TEXT NOT NULL, PRIMARY KEY(id))")
        connection.prepare("INSERT INTO projects VALUES ('p1', 'Цепь', ?, 5, NULL, 'M01-01')").use {
            it.bindText(1, Json.encodeToString(ProjectSnapshot.serializer(), snapshot))
            it.step()
        }
        connection.execSQL("PRAGMA user_version = 1")
        connection.close()

        val repository = repository()
        // The attempt id a1 exists only inside the stored snapshot JSON, since the version 1 row
        // has no column for it.
        assertEquals(listOf(ProjectSummary("p1", "Цепь", 5, "M01-01", "a1", true)), repository.list())
        assertEquals(OpenedProject(snapshot), repository.open("p1"))
        // Saving and loading a ledger shows that the theory storage exists after the migration.
        repository.saveTheory(TheoryLedger())
        assertEquals(TheoryLedger(), repository.loadTheory())
        repository.close()
    }
}
