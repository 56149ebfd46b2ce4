package ru.fenvovan.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ru.fenvovan.assessment.TheoryAssessment
import ru.fenvovan.assessment.TheoryProgress
import ru.fenvovan.content.TheoryCourse
import ru.fenvovan.content.TheorySources
import ru.fenvovan.content.TheoryUnit
import ru.fenvovan.domain.TheoryStage
import ru.fenvovan.presentation.CommerceController
import ru.fenvovan.presentation.CourseAccess
import ru.fenvovan.presentation.TheoryController
import ru.fenvovan.presentation.TheoryState

private const val DAY = 24L * 60 * 60 * 1_000

internal fun dueText(dueAt: Long?, now: Long, checkPassed: Boolean, applicationPassed: Boolean): String {
    val days = dueAt?.takeIf { checkPassed && applicationPassed }?.let { (it - now + DAY - 1) / DAY } ?: return ""
    return if (days <= 0) "Повторение: сегодня" else "Повторение через $days дн."
}

@Composable
fun TheoryScreen(
    theory: TheoryController,
    commerce: CommerceController,
    onPractice: () -> Unit,
    onAccess: () -> Unit,
    onBack: () -> Unit,
    allUnlocked: Boolean = false,
) {
    val stateHolder = theory.state.collectAsState()
    val state = stateHolder.value
    val fullAccess = commerce.state.collectAsState().value.fullAccess
    val active = state.ledger.active
    val attempt = state.attempt
    var unitId by rememberSaveable { mutableStateOf<String?>(null) }
    var material by rememberSaveable { mutableStateOf<String?>(null) }
    var inQuiz by rememberSaveable { mutableStateOf(false) }
    var confirmMaterial by rememberSaveable { mutableStateOf<String?>(null) }
    var confirmReset by rememberSaveable { mutableStateOf(false) }
    val now = theory.clockNow()
    val open = { ids: List<String> -> ids.all { CourseAccess.theory(it, fullAccess, allUnlocked) } }
    val start = { stage: TheoryStage, id: String? -> theory.start(stage, id); inQuiz = true }
    val closeResult = { theory.clearResult(); inQuiz = false }
    val openMaterial = { id: String ->
        if (active == null || active.stage == TheoryStage.CHECK || active.helpUsed) material = id else confirmMaterial = id
    }
    val quiz = inQuiz && active != null && attempt == null

    // A finished set of answers is graded at once; the result then replaces the questions.
    LaunchedEffect(active?.answers?.size, state.saving, state.error) {
        if (active != null && active.answers.size == active.questionIds.size && !state.saving && state.error == null) theory.finish()
    }
    BackHandler(material != null || attempt != null || quiz || unitId != null) {
        when {
            material != null -> material = null
            attempt != null -> closeResult()
            quiz -> inQuiz = false
            else -> unitId = null
        }
    }

    LearningHelpHost(theory, "theory") {
        Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            state.error?.let { error ->
                Text(error, color = MaterialTheme.colorScheme.error)
                TextButton(TheoryErrorRetry(theory), enabled = !state.saving, content = TheoryScreens.repeatLabel)
            }
            val shownMaterial = material
            val shownUnit = unitId
            when {
                shownMaterial != null -> Page {
                    TextButton(
                        { material = null },
                        content = if (attempt != null) TheoryScreens.backToAnswersLabel else TheoryScreens.toAnswersLabel,
                    )
                    UnitMaterial(TheoryCourse.unit(shownMaterial))
                }
                attempt != null -> LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    item {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            IconButton(closeResult, content = TheoryScreens.resultCloseChevronLarge)
                            Text("${attempt.answers.count { it.correct }} / ${attempt.answers.size}", style = MaterialTheme.typography.headlineSmall)
                        }
                    }
                    theoryResultItems(attempt.answers.withIndex().toList(), attempt.stage == TheoryStage.EXAM, openMaterial)
                    item {
                        if (!attempt.passed && attempt.stage != TheoryStage.EXAM) {
                            Button({ material = attempt.unitIds.first() }, content = TheoryScreens.studyTopicLabel)
                        }
                        OutlinedButton(closeResult, content = TheoryScreens.backLabel)
                    }
                }
                quiz -> Page {
                    val index = active.answers.size
                    val questionId = active.questionIds.getOrNull(index) ?: return@Page
                    val question = TheoryCourse.question(questionId)
                    val owner = TheoryCourse.owner(questionId)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconButton({ inQuiz = false }, content = TheoryScreens.backChevronLarge)
                        Text("${index + 1} / ${active.questionIds.size}", style = MaterialTheme.typography.titleMedium)
                    }
                    if (active.stage == TheoryStage.EXAM) Text(owner.title, style = MaterialTheme.typography.titleSmall)
                    LearningText(question.prompt, style = MaterialTheme.typography.bodyLarge, linkTerms = true)
                    val numeric = question.numeric
                    if (numeric != null) {
                        var answer by rememberSaveable(questionId) { mutableStateOf("") }
                        // What grading cannot read as a number is told beside the field and not sent.
                        var invalid by rememberSaveable(questionId) { mutableStateOf<String?>(null) }
                        OutlinedTextField(
                            answer, { answer = it; invalid = null },
                            Modifier.fillMaxWidth(),
                            suffix = { Text(numeric.unit) },
                            supportingText = invalid?.let { { Text(it) } },
                            isError = invalid != null,
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Done),
                            keyboardActions = KeyboardActions(onDone = {
                                invalid = runCatching { TheoryAssessment.grade(question, answer.trim()) }.exceptionOrNull()?.message
                                if (invalid == null) theory.submit(answer, questionId)
                            }),
                        )
                    }
                    val options = question.options.associateBy { it.id }
                    active.optionOrders[questionId].orEmpty().mapNotNull(options::get).forEach { option ->
                        Surface(
                            onClick = { theory.submit(option.id, questionId) },
                            enabled = !state.saving,
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(10.dp),
                            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                        ) { LearningText(option.text, Modifier.padding(12.dp)) }
                    }
                    TextButton({ openMaterial(owner.id) }, content = TheoryScreens.openMaterialLabel)
                    TextButton({ confirmReset = true }, content = TheoryScreens.resetCurrentAttemptLabel)
                }
                shownUnit != null -> Page {
                    val unit = TheoryCourse.unit(shownUnit)
                    val progress = TheoryProgress.forUnit(unit.id, state.ledger, now)
                    TextButton({ unitId = null }, content = TheoryScreens.backArrowTextLabel)
                    UnitMaterial(unit)
                    if (active != null) {
                        Button({ inQuiz = true }, content = TheoryScreens.continueCheckLabel)
                    } else {
                        Button({ start(TheoryStage.CHECK, unit.id) }, content = TheoryScreens.checkUnderstandingLabel)
                        Button({ start(TheoryStage.APPLY, unit.id) }, content = TheoryScreens.solveWithoutHintsLabel)
                        if (progress.dueAt?.let { it <= now } == true) {
                            Button({ start(TheoryStage.REVIEW, unit.id) }, content = TheoryScreens.repeatLabel)
                        }
                    }
                }
                else -> TheoryHome(theory, stateHolder, fullAccess, allUnlocked, now, open, { inQuiz = true }, { start(TheoryStage.EXAM, null) }, onPractice, onAccess, onBack) { id ->
                    if (open(listOf(id))) unitId = id else onAccess()
                }
            }
        }

        confirmMaterial?.let { id ->
            AlertDialog(
                onDismissRequest = { if (!state.saving) confirmMaterial = null },
                confirmButton = {
                    TextButton(
                        { theory.useMaterial { material = id; confirmMaterial = null } },
                        enabled = !state.saving && state.error == null,
                        content = AppLabels.openMaterialsLabel,
                    )
                },
                dismissButton = {
                    TextButton({ confirmMaterial = null }, enabled = !state.saving, content = AppLabels.continueWithoutHelpLabel)
                },
                title = AppLabels.openMaterialsTitle,
                text = {
                    Column {
                        AppLabels.openMaterialsText()
                        if (state.error != null) {
                            TextButton(TheoryRetryAction(theory), enabled = !state.saving, content = AppLabels.retryOpenLabel)
                        }
                    }
                },
            )
        }
        if (confirmReset) {
            val discard = remember(theory) { TheoryQuizDiscard(theory) }
            AlertDialog(
                onDismissRequest = { confirmReset = false },
                confirmButton = { TextButton({ discard(); confirmReset = false }, content = TheoryScreens.resetAttemptLabel) },
                dismissButton = { TextButton({ confirmReset = false }, content = TheoryScreens.keepAttemptLabel) },
                title = TheoryScreens.resetCurrentAttemptQuestion,
                text = TheoryScreens.attemptResetNote,
            )
        }
    }
}

@Composable
private fun Page(content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
}

@Composable
private fun TheoryHome(
    theory: TheoryController,
    state: State<TheoryState>,
    fullAccess: Boolean,
    allUnlocked: Boolean,
    now: Long,
    open: (List<String>) -> Boolean,
    onResume: () -> Unit,
    onExam: () -> Unit,
    onPractice: () -> Unit,
    onAccess: () -> Unit,
    onBack: () -> Unit,
    onUnit: (String) -> Unit,
) {
    val ledger = state.value.ledger
    val active = ledger.active
    val units = TheoryCourse.units
    val progress = remember(ledger, now) { units.associate { it.id to TheoryProgress.forUnit(it.id, ledger, now) } }
    val lastExam = ledger.attempts.lastOrNull { it.stage == TheoryStage.EXAM }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { OutlinedButton(onBack, content = TheoryScreens.backArrowOutlinedLabel) }
        item(content = TheoryScreens.headerItem)
        state.value.notice?.let { notice ->
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    LearningText(notice, Modifier.weight(1f))
                    IconButton(DismissNoticeAction(theory)) { AppIcon("close", MaterialTheme.colorScheme.onSurfaceVariant) }
                }
            }
        }
        if (progress.values.any { it.hasEarlierCredit }) item(content = TheoryScreens.taskStatusItem)
        if (active != null && open(active.unitIds)) {
            item { Button(onResume, content = TheoryScreens.continueCheckLabel) }
        }
        item { OutlinedButton(onPractice, Modifier.fillMaxWidth(), content = TheoryScreens.schemesRow) }
        if (allUnlocked) item(content = TheoryScreens.testAssemblyItem)
        else if (!fullAccess) item { Button(onAccess, content = TheoryScreens.fullAccessLabel) }
        if (open(units.map { it.id })) {
            item { Button(onExam, enabled = active == null, content = TheoryScreens.startFinalCheckLabel) }
        }
        lastExam?.let { exam -> item { TextButton({ theory.showResult(exam.id) }, content = TheoryScreens.viewLastCheckLabel) } }
        units.groupBy { it.chapter }.toSortedMap().forEach { (chapter, list) ->
            item { Text(TheoryCourse.chapters[chapter - 1], style = MaterialTheme.typography.titleMedium) }
            val home = TheoryHomeItem(list, progress, onUnit, state, fullAccess, allUnlocked, now)
            items(list.size, TheoryHomeItemKey({ (it as TheoryUnit).id }, list), TheoryHomeItemType(TheoryHomeNullValue, list)) { home(this, it) }
        }
        item(content = TheoryScreens.nextStepItem)
    }
}

@Composable
private fun UnitMaterial(unit: TheoryUnit) {
    Text(unit.title, style = MaterialTheme.typography.headlineSmall)
    LearningText(unit.outcome, color = MaterialTheme.colorScheme.primary, linkTerms = true)
    unit.blocks.forEach { block ->
        Text(block.title, style = MaterialTheme.typography.titleMedium)
        LearningText(block.body, linkTerms = true)
    }
    LearningText(unit.diagram, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
    with(unit.example) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        LearningText(given, linkTerms = true)
        steps.forEachIndexed { i, step -> LearningText("${i + 1}. $step", linkTerms = true) }
        LearningText(result, fontWeight = FontWeight.SemiBold, linkTerms = true)
    }
    LearningText(unit.pitfall, color = MaterialTheme.colorScheme.error, linkTerms = true)
    LearningText(unit.limitation, color = MaterialTheme.colorScheme.onSurfaceVariant, linkTerms = true)
    TheorySources.all.filter { it.id in unit.sourceIds }.forEach { source ->
        Text(source.title, style = MaterialTheme.typography.labelLarge)
        Text(source.scope, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}
