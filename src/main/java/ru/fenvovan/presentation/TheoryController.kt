/*
 * Keeps the theory-course state in a StateFlow and saves every change through the repository.
 * reload reads the ledger, with backup recovery and notices, and replaces the whole state. The
 * user actions start, submit, useMaterial, finish and discard go through commit, which computes
 * the next ledger, saves it, and only then publishes it. The loading and saving flags block
 * overlapping work. A failed load or save stores its action in retryAction, and most actions stay
 * blocked while an error is shown, until retry or reload succeeds.
 */
package ru.fenvovan.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.fenvovan.assessment.TheoryAssessment
import ru.fenvovan.content.TheoryCourse
import ru.fenvovan.data.ProjectRepository
import ru.fenvovan.data.newIdentifier
import ru.fenvovan.data.platformNowMillis
import ru.fenvovan.domain.TheoryLedger
import ru.fenvovan.domain.TheorySession
import ru.fenvovan.domain.TheoryStage

class TheoryController(
    private val repository: ProjectRepository,
    private val now: () -> Long = { platformNowMillis() }
) : ViewModel() {
    private val mutable = MutableStateFlow(TheoryState())
    val state: StateFlow<TheoryState> = mutable.asStateFlow()
    // Holds the last failed load or save so retry can run it again, and is cleared after any
    // successful load or save.
    private var retryAction: (suspend () -> Unit)? = null

    init { reload() }

    // Builds a fresh TheoryState, so any earlier error, result or saving flag is dropped. The
    // notice joins the backup-recovery text and the stale-version text with a space, and is null
    // when neither applies.
    private suspend fun readLedger() {
        val result = repository.loadTheoryWithRecovery()
        val active = result.ledger.active
        val stale = active?.takeIf { it.contentVersion != TheoryCourse.VERSION }
        val notice = listOfNotNull(
            "Обучение восстановлено из резервной копии. Проверьте последний шаг."
                .takeIf { result.recoveredFromBackup },
            "Программа обновилась. Закройте незавершённый старый этап и начните новый; "
                .plus("завершённые результаты сохранены.").takeIf { stale != null }
        ).joinToString(" ").ifEmpty { null }
        mutable.value = TheoryState(ledger = result.ledger, loading = false, notice = notice)
        retryAction = null
    }

    fun reload() {
        // A reload while saving could overwrite the ledger that is being saved, so it is skipped.
        if (mutable.value.saving) return
        mutable.value = mutable.value.copy(loading = true, error = null)
        viewModelScope.launch {
            // Cancellation is rethrown so that clearing the scope is not shown as a load error.
            try { readLedger() } catch (error: CancellationException) { throw error } catch (error: Exception) {
                mutable.value = mutable.value.copy(loading = false, error = error.message ?: "Не удалось восстановить обучение")
                retryAction = { readLedger() }
            }
        }
    }

    // The transform runs on the snapshot taken when commit is called. Because retry reuses the
    // same action, a retried save starts again from that snapshot. The after callback runs only
    // once the save succeeds.
    private fun commit(transform: (TheoryLedger) -> TheoryLedger, after: ((TheoryLedger) -> Unit)? = null) {
        if (mutable.value.loading || mutable.value.saving) return
        val source = mutable.value.ledger
        val action: suspend () -> Unit = {
            val next = transform(source)
            repository.saveTheory(next)
            mutable.value = mutable.value.copy(ledger = next, loading = false, saving = false, error = null)
            retryAction = null
            after?.invoke(next)
        }
        // Setting saving before launching makes a second call in the same frame return at the
        // guard.
        mutable.value = mutable.value.copy(saving = true, error = null)
        viewModelScope.launch {
            try { action() } catch (error: CancellationException) { throw error } catch (error: Exception) {
                retryAction = action
                mutable.value = mutable.value.copy(saving = false, error = error.message ?: "Не удалось сохранить ответ")
            }
        }
    }

    fun start(stage: TheoryStage, unitId: String? = null) {
        if (mutable.value.ledger.active != null || mutable.value.error != null) return
        val createdAt = now()
        val sessionId = newIdentifier()
        // Taking the remainder keeps a non-negative clock within Int range; for example,
        // 5000000000 % 2147483647 gives 705032706.
        val variantSeed = (createdAt % Int.MAX_VALUE).toInt()
        commit(
            transform = { ledger -> ledger.copy(active = TheoryAssessment.createSession(stage, unitId, createdAt, sessionId, variantSeed, ledger.attempts)) },
            after = { mutable.value = mutable.value.copy(attempt = null) }
        )
    }

    fun submit(answer: String, questionId: String? = null) {
        if (mutable.value.error != null) return
        val session = mutable.value.ledger.active ?: return
        // Only the next unanswered question is accepted, at index answers.size. With two answers
        // recorded, only questionIds[2] passes, so repeated taps on an earlier question are
        // dropped.
        if (questionId != null && session.questionIds.getOrNull(session.answers.size) != questionId) return
        // An answer to a session from an older content version is refused with an error instead of
        // being saved.
        if (session.contentVersion != TheoryCourse.VERSION) {
            mutable.value = mutable.value.copy(error = "Программа обновилась. Начните этот этап заново; предыдущие завершённые попытки сохранены.")
            return
        }
        commit({ ledger -> ledger.copy(active = TheoryAssessment.submit(session, answer, eventTime(session, now()), session.helpUsed)) })
    }

    fun useMaterial(after: () -> Unit = {}) {
        if (mutable.value.error != null) return
        val session = mutable.value.ledger.active
        // In these cases after runs at once with nothing saved. Otherwise it waits until helpUsed
        // has been saved.
        if (session == null || session.stage == TheoryStage.CHECK || session.helpUsed) { after(); return }
        commit({ ledger -> ledger.copy(active = session.copy(helpUsed = true)) }, { after() })
    }

    fun finish() {
        if (mutable.value.error != null) return
        val session = mutable.value.ledger.active ?: return
        // The device time is kept only when it differs from the clamped event time.
        val calendarFinishAt = now()
        // If the last answer was at 1000 and the clock reads 900, eventAt is 1000 and
        // calendarCompletedAt keeps 900. At 1200 both values are 1200 and calendarCompletedAt
        // stays null.
        val eventAt = eventTime(session, calendarFinishAt)
        // If complete throws, the error is shown and nothing is saved.
        val attempt = runCatching {
            TheoryAssessment.complete(session, eventAt).copy(
                calendarCompletedAt = calendarFinishAt.takeIf { it != eventAt }
            )
        }.getOrElse { error -> mutable.value = mutable.value.copy(error = error.message); return }
        commit({ ledger -> TheoryAssessment.record(ledger, attempt) }, { mutable.value = mutable.value.copy(attempt = attempt) })
    }

    fun discard() {
        discard {}
    }

    // Unlike the other actions, this one is not blocked by a shown error; only loading or saving
    // stops it.
    fun discard(after: () -> Unit) {
        commit({ ledger -> ledger.copy(active = null) }, {
            mutable.value = mutable.value.copy(attempt = null)
            after()
        })
    }

    fun retry() {
        val action = retryAction
        // When no failed action is stored, retry falls back to a full reload.
        if (action == null) { reload(); return }
        if (mutable.value.saving) return
        mutable.value = mutable.value.copy(saving = true, error = null)
        viewModelScope.launch {
            // If the retry fails, the action stays stored for the next retry.
            try { action(); mutable.value = mutable.value.copy(saving = false); retryAction = null } catch (error: CancellationException) { throw error } catch (error: Exception) {
                mutable.value = mutable.value.copy(saving = false, error = error.message ?: "Сохранение не выполнено")
            }
        }
    }

    fun clearResult() { mutable.value = mutable.value.copy(attempt = null) }
    fun dismissNotice() { mutable.value = mutable.value.copy(notice = null) }

    // Event time never falls before the session's last recorded moment.
    private fun eventTime(session: TheorySession, calendarTime: Long): Long =
        maxOf(calendarTime, session.answers.lastOrNull()?.submittedAt ?: session.startedAt)

    fun showResult(id: String) {
        // A stored result opens only when no session is active and nothing is saving. Attempts
        // that fail validateAttempt are silently not shown.
        if (mutable.value.ledger.active != null || mutable.value.saving) return
        val attempt = mutable.value.ledger.attempts.firstOrNull { it.id == id } ?: return
        if (runCatching { TheoryAssessment.validateAttempt(attempt) }.isSuccess) {
            mutable.value = mutable.value.copy(attempt = attempt)
        }
    }

    // Exposes the injected clock so callers use the same time source as the stored events.
    fun clockNow(): Long = now()
}
