/*
 * Draws one lesson card as a row, with a round status badge on the left and a column of texts on
 * the right. LessonCardContent is the only entry point outside this file. It builds
 * ModuleLessonItemContent with its flags and calls it at once. The badge colour, the badge symbol
 * and the action hint each choose from the same flags in their own priority order. So one card can
 * show a tick while its hint offers to continue a draft.
 */
package ru.fenvovan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.fenvovan.content.LessonDefinition

/** Card content for one lesson in the module list: status badge, texts and the action hint. */
private class ModuleLessonItemContent(
    private val done: Boolean,
    private val current: Boolean,
    private val unlocked: Boolean,
    private val paidModule: Boolean,
    private val index: Int,
    private val status: String,
    private val lesson: LessonDefinition,
    private val updated: Boolean,
    private val saved: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            Modifier.padding(14.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Done is checked before current, so a passed lesson that is also the next one gets
            // the Green tint.
            Surface(
                shape = CircleShape,
                color = when {
                    done -> Green.copy(alpha = 0.12f)
                    current -> MaterialTheme.colorScheme.primaryContainer
                    else -> MaterialTheme.colorScheme.surfaceContainerLow
                },
                modifier = Modifier
                    .padding(top = 2.dp)
                    .size(28.dp),
            ) {
                StatusIcon(done = done, unlocked = unlocked, paidModule = paidModule, index = index)
            }

            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(5.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // index is zero-based, so index 0 is labelled "Задание 1".
                Text(
                    "Задание ${index + 1} · $status",
                    color = if (done) Green
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
                Text(lesson.title, style = MaterialTheme.typography.titleMedium)
                Text(
                    lesson.objective,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // This notice shows whenever updated is set, alongside whichever hint wins below.
                if (updated) {
                    Text(
                        "Предыдущий результат сохранён. Для текущей программы нужно пройти обновлённое задание.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The first matching case wins, in this order: paid module, locked, draft, done,
                // outdated. For example, a passed lesson with a draft shows "Продолжить →", while
                // a locked lesson shows the lock text even if it has a draft.
                Text(
                    when {
                        paidModule -> "В полной программе →"
                        !unlocked -> "После предыдущей темы"
                        saved -> "Продолжить →"
                        done -> "Повторить →"
                        updated -> "Пройти заново →"
                        else -> "Открыть задание →"
                    },
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}

/**
 * The names differ from the class: passed is done, nextLesson is current, outdated is updated and
 * hasDraft is saved. The arguments are positional, so their order must match the constructor. A
 * new instance is built on each call.
 */
@Composable
internal fun LessonCardContent(
    passed: Boolean,
    nextLesson: Boolean,
    unlocked: Boolean,
    paidModule: Boolean,
    index: Int,
    status: String,
    lesson: LessonDefinition,
    outdated: Boolean,
    hasDraft: Boolean,
) = ModuleLessonItemContent(passed, nextLesson, unlocked, paidModule, index, status, lesson, outdated, hasDraft)()

// The badge: a tick when done, a lock while the lesson is closed, otherwise the lesson's number.
@Composable
private fun StatusIcon(done: Boolean, unlocked: Boolean, paidModule: Boolean, index: Int) {
    Box(contentAlignment = Alignment.Center) {
        Text(
            when {
                done -> "✓"
                // Done is checked first, so a finished lesson in a paid module still shows the
                // tick. paidModule locks the badge even when unlocked is true.
                paidModule || !unlocked -> "🔒"
                else -> "${index + 1}"
            },
            color = if (done) Green else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
