package ru.fenvovan.presentation

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import ru.fenvovan.content.LessonDefinition

internal suspend fun WorkshopController.check(request: Long, s: WorkshopState, l: LessonDefinition) {
    try {
        // Evaluation runs on Dispatchers.Default so the caller's dispatcher stays free during
        // assessment.
        val report = withContext(Dispatchers.Default) { evaluate(l, s) }
        // Drop the result if a newer check started or the circuit changed meanwhile
        if (request == generation && state.value.document.id == s.document.id && state.value.document.circuitRevision == s.document.circuitRevision) {
            // saving is set before persist runs.
            mutable.update { it.copy(mode = SessionMode.LessonResult, report = report, saving = true) }
            persist(); refresh()
        }
    } catch (error: CancellationException) { throw error }
    catch (error: Exception) { if (request == generation) mutable.update { it.copy(mode = SessionMode.RecoverableError, notice = error.message ?: "Проверка прервана. Схема сохранена.") } }
}
