/*
 * Runs a lesson check off the main thread and publishes the report only if that run is still the
 * latest one for an unchanged circuit.
 */
package ru.fenvovan.presentation

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import ru.fenvovan.content.LessonDefinition

internal suspend fun WorkshopController.check(token: Long, s: WorkshopState, lesson: LessonDefinition) {
    try {
        // The check scores the snapshot s on Dispatchers.Default, so edits made while it runs are
        // caught by the revision test below.
        val report = withContext(Dispatchers.Default) { evaluate(lesson, s) }
        // Drop the result if a newer check started or the circuit changed meanwhile
        if (token == generation && state.value.document.id == s.document.id && state.value.document.circuitRevision == s.document.circuitRevision) {
            // Sets saving before persist and refresh; a cancellation is rethrown, and other errors
            // surface only for the current token.
            mutable.update { it.copy(mode = SessionMode.LessonResult, report = report, saving = true) }
            persist(); refresh()
        }
    } catch (error: CancellationException) { throw error }
    catch (error: Exception) { if (token == generation) mutable.update { it.copy(mode = SessionMode.RecoverableError, notice = error.message ?: "Проверка прервана. Схема сохранена.") } }
}
