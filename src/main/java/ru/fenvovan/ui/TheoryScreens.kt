/*
 * Holds ready-made pieces of Compose UI as lambda values in one object, so that screens can pass
 * them straight into slots instead of building them inline. The receiver type of each lambda
 * decides where it can be called: RowScope ones fit Row-scoped slots such as button content,
 * LazyItemScope ones fit lazy list items, and receiver-less ones fit plain slots such as dialog
 * titles and icons. Apart from the course lesson count, no state is read, and nothing needs to be
 * called in any order.
 */
package ru.fenvovan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.fenvovan.content.Course

/**
 * Each property is built once, when the object is first used, and every caller shares that one
 * lambda. The MaterialTheme reads happen inside the lambda bodies, so colours and type follow
 * whatever theme is active where a lambda is invoked.
 */
object TheoryScreens {
    /**
     * The RowScope receiver is only needed so the lambda matches a Row-scoped slot; the body
     * itself uses nothing from the scope.
     */
    internal val repeatLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Повторить"
        )
    }

    /**
     * Builds the list header: the brand row, then a primary-coloured label and an intro paragraph.
     * Their top paddings of 6 dp and 8 dp set the gaps above them.
     */
    internal val headerItem: @Composable LazyItemScope.() -> Unit = {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The mark is a fixed 44 dp square, and spacedBy(12.dp) puts a 12 dp gap between it
            // and the title.
            BrandMark(Modifier.size(44.dp))
            Text(
                "ЭлектроНавык",
                style = MaterialTheme.typography.headlineMedium,
            )
        }
        LearningText(
            "Теория с нуля · Россия · 230/400 В",
            modifier = Modifier.padding(top = 6.dp),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelMedium,
        )
        LearningText(
            "Разберитесь, как работают цепи, научитесь рассчитывать нагрузку и находить ошибки в домашней проводке.",
            modifier = Modifier.padding(top = 8.dp),
            style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp, lineHeight = 22.sp),
        )
    }

    /**
     * This has no receiver, so it can be called from inside taskStatusItem's Surface as well as
     * from any plain slot. It uses 16 dp of inner padding and 8 dp between the heading and the
     * body.
     */
    internal val taskStatusContent: @Composable () -> Unit = {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                "Задания обновлены",
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                "Прошлые результаты сохранены. Решите новые самостоятельные случаи — они учитываются в текущем прогрессе.",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }

    /**
     * Surface defaults its content colour to contentColorFor(primaryContainer), so the texts in
     * taskStatusContent take the matching on-container colour without setting one.
     */
    internal val taskStatusItem: @Composable LazyItemScope.() -> Unit = {
        Surface(
            Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.primaryContainer,
        ) {
            taskStatusContent()
        }
    }

    internal val continueCheckLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Продолжить проверку →"
        )
    }

    /**
     * Course.lessons.size is read on every composition, so the count tracks the list. With 12
     * lessons the text reads "Опыты со схемами · 12 заданий".
     */
    internal val schemesRow: @Composable RowScope.() -> Unit = {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives this text all the width the arrow leaves free, which pins the arrow
            // to the right edge. That only works because the Row fills the width.
            Text(
                "Опыты со схемами · " + Course.lessons.size + " заданий",
                Modifier.weight(1f),
            )
            Text(
                "→"
            )
        }
    }

    /**
     * onSurfaceVariant with bodySmall marks this line as secondary, low-emphasis text.
     */
    internal val testAssemblyItem: @Composable LazyItemScope.() -> Unit = {
        LearningText(
            "Тестовая сборка: все темы и экзамен открыты",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    internal val fullAccessLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Доступ к полной программе"
        )
    }

    internal val startFinalCheckLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Начать итоговую проверку"
        )
    }

    internal val viewLastCheckLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Посмотреть разбор последней проверки →"
        )
    }

    /**
     * This is one of three separate properties with the same body, the others being chevronLarge2
     * and resultCloseChevronLarge. Changing one of them leaves the other two as they are.
     */
    internal val backChevronLarge: @Composable () -> Unit = {
        Text(
            "‹",
            style = MaterialTheme.typography.headlineMedium
        )
    }

    internal val toAnswersLabel: @Composable RowScope.() -> Unit = {
        Text(
            "К ответам"
        )
    }

    internal val openMaterialLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Открыть материал"
        )
    }

    internal val backToAnswersLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Вернуться к ответам"
        )
    }

    internal val backLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Назад"
        )
    }

    internal val resetCurrentAttemptLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Сбросить текущую попытку"
        )
    }

    internal val checkUnderstandingLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Ещё раз проверить понимание"
        )
    }

    internal val solveWithoutHintsLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Решить задачу без подсказок →"
        )
    }

    /**
     * With no receiver, this fits slots typed () -> Unit, such as a dialog's text, next to
     * resetCurrentAttemptQuestion and the reset and keep labels.
     */
    internal val attemptResetNote: @Composable () -> Unit = {
        Text(
            "Ответы в текущей попытке будут сброшены. Результаты завершённых попыток сохранятся."
        )
    }

    internal val resetAttemptLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Сбросить попытку"
        )
    }

    internal val resetCurrentAttemptQuestion: @Composable () -> Unit = {
        Text(
            "Сбросить текущую попытку?"
        )
    }

    internal val keepAttemptLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Оставить попытку"
        )
    }

    /**
     * This has the same text as backArrowOutlinedLabel. Any visual difference comes only from the
     * container each one is passed to.
     */
    internal val backArrowTextLabel: @Composable RowScope.() -> Unit = {
        Text(
            "← Назад"
        )
    }

    internal val backArrowOutlinedLabel: @Composable RowScope.() -> Unit = {
        Text(
            "← Назад"
        )
    }

    internal val chevronLarge2: @Composable () -> Unit = {
        Text(
            "‹",
            style = MaterialTheme.typography.headlineMedium
        )
    }

    internal val theoryLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Теория"
        )
    }

    internal val resultCloseChevronLarge: @Composable () -> Unit = {
        Text(
            "‹",
            style = MaterialTheme.typography.headlineMedium
        )
    }

    internal val studyTopicLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Разобрать эту тему →"
        )
    }

    /**
     * Uses the same muted colour and small style as testAssemblyItem, so both read as footnotes in
     * a lazy list.
     */
    internal val nextStepItem: @Composable LazyItemScope.() -> Unit = {
        LearningText(
            "Следующий шаг после теории — практика на оборудовании под руководством специалиста.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }

}
