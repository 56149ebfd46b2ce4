/*
 * Draws one lesson card in a lazy module list. It derives the lesson's done, outdated, draft and
 * next flags from the progress data and drafts, then picks a type label and a status line from
 * them. It passes all of this to LessonCardContent inside a clickable outlined Surface. A tap on a
 * card in a paid module goes to the access callback instead of opening the lesson.
 */
package ru.fenvovan.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.dp

import ru.fenvovan.content.LessonDefinition
import ru.fenvovan.data.ProjectSummary
import ru.fenvovan.presentation.CourseProgress

/**
 * index must be a valid position in items, because the lesson is read with items[index].
 */
@Composable
fun LazyItemScope.ModuleLessonItem(
    index: Int,
    items: List<LessonDefinition>,
    passed: Set<String>,
    progress: CourseProgress,
    drafts: List<ProjectSummary>,
    firstPending: String?,
    unlocked: Boolean,
    paidModule: Boolean,
    onAccess: () -> Unit,
    onLesson: (String) -> Unit,
) {
    val lesson = items[index]
    val isDone = lesson.id in passed
    val isOutdated = lesson.id in progress.outdatedPassedLessonIds
    val hasDraft = drafts.any { it.lessonId == lesson.id }
    // A card counts as next only when its id matches firstPending, it is unlocked, and it is not
    // in a paid module.
    val isNext = lesson.id == firstPending && unlocked && !paidModule
    // Mode checks come before completion rules, so a DIAGNOSIS lesson that also has
    // REQUIRE_MEASUREMENT is labelled "Диагностика".
    val lessonType = when {
        lesson.mode == "DIAGNOSIS" -> "Диагностика"
        lesson.mode == "TRANSFER" -> "Самостоятельная схема"
        "REQUIRE_MEASUREMENT" in lesson.completionRules -> "Измерение"
        else -> "Опыт со схемой"
    }
    // The checks run in priority order, and the first true one wins. For example, a passed lesson
    // with a draft shows "Есть сохранённая попытка", not "Выполнено". The type label appears only
    // when no flag holds.
    val status = when {
        hasDraft -> "Есть сохранённая попытка"
        isDone -> "Выполнено"
        lesson.id in progress.exampleOnlyLessonIds -> "Разобрано по образцу"
        isOutdated -> "Условие обновлено"
        isNext -> "Следующее задание"
        else -> lessonType
    }
    // A paid module's card stays enabled even when it is locked, so a tap can offer access. Other
    // locked cards are disabled.
    Surface(
        onClick = { if (paidModule) onAccess() else onLesson(lesson.id) },
        modifier = Modifier
            .fillMaxWidth()
            .semantics { lessonSemantics(paidModule, lesson) },
        enabled = unlocked || paidModule,
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surface,
        // The next pending lesson gets a thicker, highlighted outline.
        border = BorderStroke(
            if (isNext) 1.5.dp else 1.dp,
            if (isNext) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
        ),
    ) {
        LessonCardContent(
            passed = isDone,
            nextLesson = isNext,
            unlocked = unlocked,
            paidModule = paidModule,
            index = index,
            status = status,
            lesson = lesson,
            outdated = isOutdated,
            hasDraft = hasDraft,
        )
    }
}

// The card is found by its lesson id; a card of a paid module says so to accessibility services.
private fun SemanticsPropertyReceiver.lessonSemantics(paidModule: Boolean, lesson: LessonDefinition) {
    testTag = lesson.id
    if (paidModule) stateDescription = "В полной программе"
}
