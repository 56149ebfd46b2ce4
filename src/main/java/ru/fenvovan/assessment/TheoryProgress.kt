/*
 * Derives progress on one theory unit from the attempt ledger. Usable attempts are filtered and
 * ordered by calendar time. The first passed check and apply attempts start a review schedule, and
 * passed reviews taken once due extend it. Passes under earlier content versions only set
 * hasEarlierCredit.
 */
package ru.fenvovan.assessment

import ru.fenvovan.content.TheoryCourse
import ru.fenvovan.domain.TheoryAttempt
import ru.fenvovan.domain.TheoryLedger
import ru.fenvovan.domain.TheoryStage

object TheoryProgress {
    fun forUnit(unitId: String, ledger: TheoryLedger, now: Long): TheoryUnitProgress {
        require(TheoryCourse.units.any { it.id == unitId }) { "Занятие не найдено" }
        val day = 24L * 60 * 60 * 1_000
        // Keeps attempts for exactly this unit that finish no later than now, are under a known
        // content version, are outside the exam stage and pass validation; for duplicate ids the
        // first occurrence wins.
        val unitAttempts = ledger.attempts.asSequence()
            .filter { it.contentVersion in 1..TheoryCourse.VERSION && calendarTime(it) <= now && it.unitIds == listOf(unitId) }
            .filter { attempt ->
                attempt.stage != TheoryStage.EXAM && runCatching { TheoryAssessment.validateAttempt(attempt) }.isSuccess
            }
            .distinctBy { it.id }
            .sortedWith(compareBy<TheoryAttempt> { calendarTime(it) }.thenBy { it.id })
            .toList()
        val attempts = unitAttempts.filter { it.contentVersion == TheoryCourse.VERSION }
        val check = attempts.firstOrNull { it.stage == TheoryStage.CHECK && it.passed }
        val apply = attempts.firstOrNull { it.stage == TheoryStage.APPLY && it.passed }
        // Example: check passed on day 0 and apply on day 2 give a first review due on day 9.
        var dueAt = if (check != null && apply != null) {
            maxOf(calendarTime(check), calendarTime(apply)) + 7 * day
        } else {
            null
        }
        var retainedReviews = 0
        // A passed review taken on or after the due time pushes the next review further out.
        attempts.filter { it.stage == TheoryStage.REVIEW }.forEach { attempt ->
            val scheduledAt = dueAt
            if (scheduledAt != null && attempt.passed && attempt.startedAt >= scheduledAt && calendarTime(attempt) >= scheduledAt) {
                retainedReviews += 1
                // Continuing the example, a review passed on day 10 moves the due time to day 31,
                // and one passed on day 31 moves it to day 91.
                dueAt = calendarTime(attempt) +
                    if (retainedReviews == 1) 21 * day else 60 * day
            }
        }
        val latest = attempts.lastOrNull()
        // Practice is needed until both check and apply pass, after a failed latest attempt, or
        // once a review is due.
        val applyLocked = check == null || apply == null
        return TheoryUnitProgress(
            checkPassed = check != null,
            applicationPassed = apply != null,
            retainedReviews = retainedReviews,
            dueAt = dueAt,
            needsPractice = applyLocked || (latest != null && !latest.passed) || (dueAt != null && now >= dueAt),
            hasEarlierCredit = unitAttempts.any { it.contentVersion < TheoryCourse.VERSION && it.passed }
        )
    }

    /**
     * Prefers the calendar completion time when one is recorded.
     */
    private fun calendarTime(attempt: TheoryAttempt): Long =
        attempt.calendarCompletedAt ?: attempt.completedAt
}
