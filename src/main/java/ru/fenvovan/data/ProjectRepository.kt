/*
 * Declares the storage contract for projects, attempts, learning theory and user settings, mostly
 * as suspend calls, with observation methods returning Flow streams. Most members are abstract.
 * The theory members default to throwing StorageFailure, and the deleted-projects stream defaults
 * to a single empty list, so an implementation without that storage only needs to supply the rest.
 */
package ru.fenvovan.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import ru.fenvovan.domain.CircuitDocument
import ru.fenvovan.domain.TheoryLedger

interface ProjectRepository {
    suspend fun create(document: CircuitDocument, lessonId: String? = null): ProjectSnapshot
    suspend fun save(snapshot: ProjectSnapshot)
    suspend fun list(query: String = ""): List<ProjectSummary>
    fun observeProjects(): Flow<List<ProjectSummary>>
    fun observeDeletedProjects(): Flow<List<ProjectSummary>> = flowOf(emptyList())
    suspend fun open(id: String): OpenedProject
    suspend fun softDelete(id: String): String
    suspend fun undoDelete(token: String)
    suspend fun rename(id: String, title: String)
    suspend fun copy(id: String): ProjectSnapshot
    suspend fun attempts(lessonId: String? = null): List<StoredAttempt>
    suspend fun saveAttempt(attempt: StoredAttempt)
    suspend fun saveSession(snapshot: ProjectSnapshot, attempt: StoredAttempt?)
    suspend fun loadTheory(): TheoryLedger = throw StorageFailure("Хранилище обучения недоступно")
    /**
     * By default this delegates to loadTheory and wraps its ledger, so unless one of the two is
     * overridden it throws the same StorageFailure.
     */
    suspend fun loadTheoryWithRecovery(): OpenedTheory = OpenedTheory(loadTheory())
    suspend fun saveTheory(ledger: TheoryLedger) { throw StorageFailure("Хранилище обучения недоступно") }
    suspend fun settings(): UserSettings
    suspend fun saveSettings(settings: UserSettings)
    suspend fun resetSettings(): UserSettings
    fun close()
}
