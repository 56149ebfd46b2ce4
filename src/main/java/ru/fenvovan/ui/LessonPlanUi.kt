/*
 * Builds the on-screen lesson guidance from a workshop state. rememberLessonPlan derives a
 * LessonPlan, and the two composables draw it either as a compact progress banner or as a full
 * checklist whose steps can be expanded. Both read the plan's steps and their
 * DONE/CURRENT/UPCOMING status. The banner also uses currentIndex and the current step's action to
 * decide whether its right-hand button opens a tool or the step list. lessonControlLocation turns
 * a step's action, plus its lookup, id or targetId, into fixed text that says where the needed
 * control is. Nothing here changes the state; user taps leave only through the callbacks.
 */
package ru.fenvovan.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.fenvovan.presentation.WorkshopState

/**
 * LessonPlans.forState runs again only when one of these keys changes by equals. Any state field
 * that forState reads but that is not listed here would leave a stale plan on screen. The layouts
 * key becomes null when its condition fails, so layout edits then trigger no recompute.
 */
@Composable
internal fun rememberLessonPlan(s: WorkshopState): LessonPlan? = remember(
    s.lesson,
    s.document.id,
    s.document.circuitRevision,
    // Board layouts only affect the plan of lesson M04-04 outside transfer mode
    s.document.layouts.takeIf { s.lesson?.id == "M04-04" && !s.transfer },
    s.mode,
    s.runtime,
    s.result,
    s.transfer,
    s.hints,
    s.connectedMeters,
    s.activeMeterSlot,
    s.activeMeterId,
    s.measurements,
    s.events,
    s.hypothesis,
    s.repaired,
    s.repairRevision,
    s.report,
    s.selected,
    s.connecting,
    s.view,
) { LessonPlans.forState(s) }

/**
 * Shows the step position, the current step's text and a segmented progress bar. Compact mode
 * replaces the title with the detail line to save height.
 */
@Composable
internal fun LessonProgressBanner(
    plan: LessonPlan,
    compact: Boolean,
    onOpen: () -> Unit,
    onTool: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Only hypothesis, repair and time-advance steps get a named tool shortcut. For them the
        // step label itself becomes a button that opens the step list, and the right-hand button
        // sends the tool name to onTool instead of calling onOpen.
        val instrument = when (plan.current.action) {
            LessonPlanAction.CHOOSE_HYPOTHESIS, LessonPlanAction.REPAIR -> "Диагностика"
            LessonPlanAction.ADVANCE_TIME -> "Время опыта"
            else -> null
        }
        val detail = plan.current.detail
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // currentIndex is zero-based, so index 2 in a plan of 5 steps reads "Шаг 3 из 5".
            val stageLabel = "Шаг ${plan.currentIndex + 1} из ${plan.steps.size}"
            if (instrument == null) Text(stageLabel, Modifier.weight(1f), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
            else {
                TextButton(onOpen, contentPadding = PaddingValues(horizontal = 0.dp)) {
                    Text("$stageLabel ›", style = MaterialTheme.typography.labelMedium)
                }
                Spacer(Modifier.weight(1f))
            }
            // When instrument is null, the Elvis branch calls onOpen. Otherwise onTool receives
            // the label string itself, for example "Диагностика" for a REPAIR step.
            TextButton(onClick = { instrument?.let(onTool) ?: onOpen() }, modifier = Modifier.heightIn(min = 40.dp), contentPadding = PaddingValues(horizontal = 8.dp)) {
                Text("${instrument ?: "Все шаги"} ›", style = MaterialTheme.typography.labelLarge)
            }
        }
        // Compact mode shows only the detail, with term links; full mode shows the title here and
        // the detail below. The polite live region lets accessibility services announce the new
        // text when the current step changes.
        LearningText(
            if (compact) detail else plan.current.title,
            Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            fontSize = if (compact) 14.sp else 16.sp,
            fontWeight = if (compact) FontWeight.Medium else FontWeight.SemiBold,
            lineHeight = if (compact) 19.sp else 21.sp,
            linkTerms = compact,
        )
        if (!compact) LearningText(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, linkTerms = true)
        // Draws one equal-width 3dp bar per step, coloured by status. The current step uses
        // primary at 45% alpha, so it sits visually between done and upcoming.
        Row(Modifier.fillMaxWidth().padding(top = 5.dp, bottom = 3.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            plan.steps.forEach { step ->
                val color = when (step.status) {
                    LessonPlanStatus.DONE -> MaterialTheme.colorScheme.primary
                    LessonPlanStatus.CURRENT -> MaterialTheme.colorScheme.primary.copy(alpha = 0.45f)
                    LessonPlanStatus.UPCOMING -> MaterialTheme.colorScheme.outlineVariant
                }
                Box(Modifier.weight(1f).height(3.dp).background(color, RoundedCornerShape(2.dp)))
            }
        }
    }
}

/**
 * Lists every step with a badge, title, status label and optional detail. The current step is
 * always expanded and cannot be clicked, while other steps toggle their detail on tap.
 */
@Composable
internal fun LessonPlanChecklist(plan: LessonPlan) {
    // The expansion set is keyed by the list of step ids. It resets to empty when the plan's step
    // list changes, but it survives status changes within the same list. Steps that share an id
    // would expand and collapse together.
    val manuallyExpanded = remember(plan.steps.map { it.id }) { mutableStateOf(setOf<String>()) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text("Порядок действий", style = MaterialTheme.typography.titleMedium)
        plan.steps.forEachIndexed { index, step ->
            val done = step.status == LessonPlanStatus.DONE
            val current = step.status == LessonPlanStatus.CURRENT
            Row(
                Modifier.fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .then(if (current) Modifier else Modifier.clickable { manuallyExpanded.value = if (step.id in manuallyExpanded.value) manuallyExpanded.value - step.id else manuallyExpanded.value + step.id }),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The badge is highlighted for both done and current steps. Done steps show a
                // check mark instead of their one-based number.
                Box(
                    Modifier.size(28.dp)
                        .background(
                            if (done || current) MaterialTheme.colorScheme.primaryContainer
                            else MaterialTheme.colorScheme.surfaceContainerLow,
                            CircleShape,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        if (done) "✓" else "${index + 1}",
                        color = if (done || current) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        Text(
                            step.title,
                            Modifier.weight(1f),
                            color = if (current) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.titleSmall,
                        )
                        // The arrow appears only on steps that can toggle, because the current
                        // step cannot be collapsed.
                        if (!current) {
                            Text(
                                if (step.id in manuallyExpanded.value) "⌃" else "⌄",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    Text(
                        when (step.status) {
                            LessonPlanStatus.DONE -> "Выполнено"
                            LessonPlanStatus.CURRENT -> "Сейчас"
                            LessonPlanStatus.UPCOMING -> "Далее"
                        },
                        color = if (current) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    // Expanded is true for the current step, or for any other step the user has
                    // opened manually.
                    val expanded = current || step.id in manuallyExpanded.value
                    if (expanded) LearningText(step.detail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, linkTerms = true)
                }
            }
        }
    }
}

/**
 * Returns instruction text for where to perform a step. Because this is a when expression
 * returning String, it must cover every LessonPlanAction, so adding an action forces a new branch
 * here.
 */
internal fun lessonControlLocation(step: LessonPlanStep): String = when (step.action) {
    // The order of checks matters: a non-null lookup wins over the id checks. A step with both a
    // lookup and the id "rotate-S1" therefore gets the contact hint.
    LessonPlanAction.EDIT_BOARD -> when {
        step.lookup != null -> "Коснитесь контакта в указанном виде."
        step.id == "rotate-S1" -> "Удержите палец на выключателе и выберите «Свойства» в меню."
        step.id == "adjust-parameter" -> "Нажмите на корпус детали и откройте «Свойства»."
        else -> "На схеме: нажмите нужную деталь, контакт или провод. Для удаления используйте «Удалить» у выделенного объекта."
    }
    LessonPlanAction.TOGGLE_CONTROL -> "На схеме: нажмите клавишу или рычаг детали. Нужное управление отмечено синей рамкой."
    LessonPlanAction.POWER_ON, LessonPlanAction.POWER_OFF ->
        "Используйте отдельную кнопку питания рядом с кнопкой проверки."
    // A step with a targetId first needs the marked control pressed before the meter is used.
    // Without a targetId, everything is chosen on the meter panel.
    LessonPlanAction.OPEN_METER -> if (step.targetId != null) {
        "Сначала нажмите отмеченное управление на схеме. Затем откройте «Мультиметр» и снимите замер."
    } else {
        "Откройте «Мультиметр». Режим, вход и оба контакта щупов выбираются на его панели."
    }
    LessonPlanAction.OPEN_TASK -> "Откройте инструмент «Показания» и сравните значения в цепи."
    LessonPlanAction.CHOOSE_HYPOTHESIS -> "Выберите причину в блоке «Диагностика» ниже."
    LessonPlanAction.REPAIR -> "Выделите деталь или провод и используйте «Исправить выбранное» в диагностике."
    LessonPlanAction.ADVANCE_TIME -> "В блоке «Время опыта» задайте интервал и продвиньте время."
    LessonPlanAction.RESTART -> "Откройте меню ⋮ вверху экрана и выберите «Начать заново»."
    LessonPlanAction.CHECK -> "Нажмите постоянную кнопку «Проверить задание» рядом с питанием."
}
