/*
 * Renders one theory unit as a card: a title row with a trailing chevron, a one-line status label,
 * and, once both the check and the application task are passed, an extra line produced by dueText.
 * The status comes from a when block whose branches are tested in order, so the first match wins.
 * That order puts access before attempt errors, attempt errors before due reviews, and due reviews
 * before plain progress. All inputs, including the current time now, come in through the
 * constructor, so invoke reads no clock itself.
 */
package ru.fenvovan.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.fenvovan.assessment.TheoryUnitProgress
import ru.fenvovan.content.TheoryUnit
import ru.fenvovan.domain.TheoryAttempt
import ru.fenvovan.presentation.CourseAccess

internal class TheoryHomeUnitContent(
    private val unit: TheoryUnit,
    private val fullAccess: Boolean,
    private val allUnlocked: Boolean,
    private val attempt: TheoryAttempt?,
    private val progress: TheoryUnitProgress,
    private val now: Long,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    unit.title,
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = "›",
                    modifier = Modifier.padding(start = 12.dp),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleLarge,
                )
            }
            // Copying the property into a local lets the dueAt != null check smart-cast it in the
            // comparison below.
            val dueAt = progress.dueAt
            val status =
                when {
                    // A unit that CourseAccess.theory rejects shows only the access label,
                    // whatever its progress or attempt says.
                    !CourseAccess.theory(
                        unit.id,
                        fullAccess,
                        allUnlocked,
                    ) -> "Полная программа"
                    // attempt?.passed == false is false when attempt is null, so this branch and
                    // the next run only with a non-null attempt.
                    attempt?.passed == false && attempt.answers.any { !it.correct } -> "Нужно разобрать ошибку"
                    // This branch is reached only by a failed attempt with no wrong answers. For
                    // example, all answers are correct, one used help, checkPassed is true and
                    // applicationPassed is false, so it yields this label.
                    attempt?.passed == false && attempt.answers.any { it.helpUsed } &&
                        (!progress.applicationPassed || !progress.checkPassed) ->
                        "Нужно решить самостоятельно"
                    // The unit counts as due when dueAt equals now, not only when dueAt is
                    // earlier.
                    dueAt != null && dueAt <= now -> "Пора повторить"
                    progress.retainedReviews > 0 -> "Повторено после перерыва"
                    progress.applicationPassed && progress.checkPassed -> "Задачи решены самостоятельно"
                    progress.checkPassed -> "Проверка пройдена · впереди задача"
                    else -> "Новая тема"
                }
            Text(
                status,
                modifier = Modifier.padding(top = 6.dp),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
            )
            // Inside this block both flags are true, so dueText always receives true for
            // checkPassed and applicationPassed here.
            if (progress.applicationPassed && progress.checkPassed) {
                Text(
                    dueText(progress.dueAt, now, progress.checkPassed, progress.applicationPassed),
                    Modifier.padding(top = 3.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }

}
