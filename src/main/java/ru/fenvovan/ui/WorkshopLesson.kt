/*
 * Turns each WorkshopController state snapshot into Compose panels and sends every tap or edit
 * back as a controller call. The panels read `controller.state` through `collectAsState`, so any
 * controller change redraws them. They hold only small UI flags of their own: open sections, the
 * pending confirmation, the typed meter range and the manual-time toggle. Learning events go back
 * to the controller from ReadingsPanel's effect, and exports run in a coroutine on each
 * composable's own scope. Voltages, currents and powers are printed through `number`, with the
 * unit appended after a space.
 */
package ru.fenvovan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlinx.coroutines.launch
import ru.fenvovan.R
import ru.fenvovan.assessment.AssessmentLanguage
import ru.fenvovan.assessment.Diagnosis
import ru.fenvovan.assessment.Hypotheses
import ru.fenvovan.content.Course
import ru.fenvovan.content.StepKind
import ru.fenvovan.content.TheoryCourse
import ru.fenvovan.domain.ComponentCatalog
import ru.fenvovan.domain.Measurement
import ru.fenvovan.domain.MeasurementReason
import ru.fenvovan.domain.MeterMode
import ru.fenvovan.domain.PinRef
import ru.fenvovan.platform.playContinuityTone
import ru.fenvovan.platform.rememberFileExchangeService
import ru.fenvovan.presentation.LearnerLanguage
import ru.fenvovan.presentation.LessonGuidance
import ru.fenvovan.presentation.SessionMode
import ru.fenvovan.presentation.TheoryController
import ru.fenvovan.presentation.WorkshopController
import ru.fenvovan.simulation.MeterJack
import ru.fenvovan.simulation.SimulationResult
import ru.fenvovan.ui.ComposableSingletons.WorkshopLabels as W

/**
 * Shared full-width padded modifier. Every panel here except LessonResultScreen starts from it,
 * and the taller ones chain `verticalScroll` onto it.
 */
private val panel = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
/**
 * Default 6 dp spacing for rows, flow rows and columns across these panels.
 */
private val gap = Arrangement.spacedBy(6.dp)

// Solver noise below 1e-9 (the engine's own zero for a residual current) reads as zero.
private fun number(value: Double, unit: String) = "${AssessmentLanguage.number(if (abs(value) < 1e-9) 0.0 else value)} $unit"

/**
 * Power row for a session. While a check runs, it shows only a progress text and a cancel button.
 * Otherwise it shows the power toggle, a check button when a lesson is loaded, a state label and,
 * for untimed lessons, a toggle for the time controls. Below the row come solver diagnostics, one
 * restore row per tripped protection, and ManualTimeControls when the lesson is timed or the
 * learner opened them.
 */
@Composable
fun PowerControls(controller: WorkshopController, compact: Boolean) {
    val s by controller.state.collectAsState()
    val running = s.mode == SessionMode.Running
    // Saveable, so an opened time section survives recreation. It only matters when the lesson is
    // not timed.
    var time by rememberSaveable { mutableStateOf(false) }
    // True only if some functional test of the loaded lesson has an ADVANCE_VIRTUAL_TIME step.
    // With no lesson, the chain yields null, and `== true` turns that into false.
    val timed = s.lesson?.functionalTests?.any { test -> test.steps.any { it.kind == StepKind.ADVANCE_VIRTUAL_TIME } } == true
    Column(panel, verticalArrangement = gap) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), itemVerticalAlignment = Alignment.CenterVertically) {
            if (s.mode == SessionMode.Checking) {
                Text("Идёт проверка…", Modifier.weight(1f))
                OutlinedButton(StopAction(controller), content = W.cancelCheckLabel)
            } else {
                Button(controller::power) { Text(if (running) "Выключить питание" else "Включить питание") }
                if (s.lesson != null) OutlinedButton(controller::check) { Text("Проверить задание") }
                Text(
                    when (s.mode) {
                        SessionMode.Running -> "Питание включено"
                        // Both fault modes share the "not computed" label. Checking never reaches
                        // this `when`, so every remaining mode reads as power off.
                        SessionMode.FaultStopped, SessionMode.RecoverableError -> "Цепь не рассчитана"
                        else -> "Питание выключено"
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
                if (!timed) TextButton({ time = !time }) { Text("Время опыта") }
            }
        }
        (s.result as? SimulationResult.Solved)?.diagnostics?.forEach {
            LearningText(it.message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        // Ids left in `runtime.tripped` for parts no longer in the document are skipped. The
        // restore button stays disabled while power is on.
        s.runtime.tripped.filter { s.document.component(it) != null }.forEach { id ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Защита сработала: ${LearnerLanguage.componentName(s.document, id, true)}", Modifier.weight(1f))
                TextButton({ controller.resetProtection(id) }, enabled = !running) { Text("Восстановить защиту") }
            }
        }
        if (timed || time) ManualTimeControls(controller, compact)
    }
}

/**
 * A reason name wins over a value, and a value wins over the dash. The audible suffix is added in
 * all three cases. Example: no reason, value 3e-10, unit "В" gives "0 В". The same value with
 * `audible` set gives "0 В · звуковой сигнал".
 */
private fun reading(m: Measurement): String =
    (m.reason?.let(AssessmentLanguage::reasonName) ?: m.value?.let { number(it, m.unit) } ?: "—") +
        if (m.audible) " · звуковой сигнал" else ""

/**
 * Meter controls for the active slot: slot chips, a meter body that cycles the mode on tap, jack
 * chips, a range field, the current reading, probe status and probe actions.
 */
@Composable
fun MeterPanel(controller: WorkshopController) {
    val s by controller.state.collectAsState()
    val settings by controller.settings.collectAsState()
    // The last solved measurement for the active meter. While `meterConnected` is false, no item
    // matches, so `live` is null and the saved readings below are used.
    val live = (s.result as? SimulationResult.Solved)?.measurements?.lastOrNull { it.id == s.activeMeterId && s.meterConnected }
    // A saved blown-fuse reading is no longer shown once the fuse is replaced.
    val shown = live ?: s.measurements.lastOrNull { it.id == s.activeMeterId }
        ?.takeUnless { it.reason == MeasurementReason.FUSE_BLOWN && it.id !in s.runtime.tripped }
    // Keyed on the live reading, so the tone plays again only when that reading changes. It plays
    // only if the reading is audible and sound is enabled.
    LaunchedEffect(live) { if (live?.audible == true && settings.soundEnabled) playContinuityTone() }
    // Keyed on the slot, so switching meters drops any half-typed text and reseeds the field from
    // that meter's formatted range.
    var range by remember(s.activeMeterSlot) { mutableStateOf(AssessmentLanguage.number(s.meterRange)) }
    // A typed number the meter did not take was refused by the controller, which says why; the field
    // showing the meter's own range, rounded, is no refusal.
    val typed = range.replace(',', '.').toDoubleOrNull()
    // Example with meterRange 20.0: typing "20,0" parses to 20.0, so it is not refused. Typing
    // "abc" parses to null and is refused with "Введите число". Typing a number the controller
    // kept out leaves meterRange at 20.0, so it is refused with the controller's notice.
    val refused = range.isNotBlank() && typed != s.meterRange && range != AssessmentLanguage.number(s.meterRange)
    // The panel scrolls, so a phone turned sideways reaches the probe buttons under the meter.
    Column(panel.verticalScroll(rememberScrollState()), verticalArrangement = gap) {
        // Three fixed slots, 0 to 2, labelled 1 to 3. A dot marks each slot listed in
        // `connectedMeters`.
        Row(horizontalArrangement = gap) {
            (0..2).forEach { slot ->
                FilterChip(s.activeMeterSlot == slot, { controller.selectMeterSlot(slot) }, {
                    Text("Прибор ${slot + 1}" + if (slot in s.connectedMeters) " ●" else "")
                })
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            MeterBody(Modifier.size(120.dp, 180.dp), s.meterMode) {
                // Steps to the next MeterMode entry. The modulo wraps the last ordinal back to 0.
                controller.meterMode(MeterMode.entries[(s.meterMode.ordinal + 1) % MeterMode.entries.size])
            }
            Column(Modifier.weight(1f), verticalArrangement = gap) {
                Text(LearnerLanguage.modeName(s.meterMode), style = MaterialTheme.typography.titleSmall)
                Row(horizontalArrangement = gap) {
                    // One chip per MeterJack entry, labelled with the enum name as it stands.
                    MeterJack.entries.forEach { jack ->
                        FilterChip(s.meterJack == jack, { controller.meterJack(jack) }, { Text("Гнездо ${jack.name}") })
                    }
                }
                // Every edit is kept as raw text. Only text that parses, with a comma accepted as
                // the decimal point, is forwarded to `controller.meterRange`, so unparsed input
                // never reaches the controller.
                OutlinedTextField(
                    range,
                    { text -> range = text; text.replace(',', '.').toDoubleOrNull()?.let(controller::meterRange) },
                    label = { Text("Предел измерения") },
                    isError = refused,
                    singleLine = true,
                )
                // When the text parses but was refused, the controller's notice explains why.
                // `orEmpty` leaves a blank line if no notice is set.
                if (refused) Text(if (typed == null) "Введите число" else s.notice.orEmpty(), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                Text(shown?.let(::reading) ?: "Нет показаний", style = MaterialTheme.typography.headlineSmall)
            }
        }
        // `probePicking` 1 and 2 prompt for the red and then the black pin. Any other value lists
        // the placed probes, with a dash for an unset one.
        Text(
            when (s.probePicking) {
                1 -> "Коснитесь вывода для красного щупа."
                2 -> "Коснитесь вывода для чёрного щупа."
                else -> listOf(s.probeA, s.probeB).map { pin -> pin?.let { LearnerLanguage.contactName(s.document, it) } ?: "—" }
                    .let { (red, black) -> "Красный щуп: $red · чёрный щуп: $black" }
            },
            style = MaterialTheme.typography.bodySmall,
        )
        FlowRow(horizontalArrangement = gap) {
            OutlinedButton({ PickProbesReference(controller)() }) { Text("Поставить щупы") }
            // Measuring needs both probes placed.
            Button(controller::measure, enabled = s.probeA != null && s.probeB != null) { Text("Измерить") }
            // Enabled while the meter is connected or at least the red probe is set.
            OutlinedButton({ DisconnectMeterReference(controller)() }, enabled = s.meterConnected || s.probeA != null) { Text("Убрать щупы") }
            if (s.activeMeterId in s.runtime.tripped) OutlinedButton(controller::resetMeterFuse) { Text("Заменить предохранитель") }
        }
    }
}

/**
 * Collapsed behind a button until opened; the open flag is saveable. When open, it records
 * learning events and, only while power is on with a solved result, lists per-part values.
 */
@Composable
fun ReadingsPanel(controller: WorkshopController) {
    val s by controller.state.collectAsState()
    var open by rememberSaveable { mutableStateOf(false) }
    if (!open) {
        Box(panel) { OutlinedButton({ open = true }, content = W.openReadingsLabel) }
        // Returning here keeps the LaunchedEffect below out of composition, so no reading events
        // are recorded while the panel is closed.
        return
    }
    // Keyed on the whole state, so every state change re-sends the viewed event, if any, together
    // with all operating reading events.
    LaunchedEffect(s) {
        (listOfNotNull(LessonPlans.readingsViewedEvent(s)) + LessonPlans.operatingReadingEvents(s).values)
            .forEach(controller::recordLearningEvent)
    }
    val result = s.result as? SimulationResult.Solved
    Column(panel.verticalScroll(rememberScrollState()), verticalArrangement = gap) {
        Text("Показания", style = MaterialTheme.typography.titleSmall)
        if (result == null || s.mode != SessionMode.Running) Text("Включите питание, чтобы увидеть показания цепи.")
        else s.document.components.forEach { part ->
            val pins = ComponentCatalog.get(part.typeId)?.pins.orEmpty()
            // The state name, the voltage from the first pin to the second (for two-pin parts
            // only), the branch current and the power. Missing values drop out, and a part of
            // unknown type gets no pins and so no voltage. A part with none of these values gets
            // no line.
            val values = listOfNotNull(
                result.deviceStates[part.id]?.let { AssessmentLanguage.stateName(it.name) },
                pins.takeIf { it.size == 2 }?.let { result.voltage(PinRef(part.id, it[0].id), PinRef(part.id, it[1].id)) }?.let { number(it, "В") },
                result.branchCurrents[part.id]?.let { number(it, "А") },
                result.power[part.id]?.let { number(it, "Вт") },
            )
            if (values.isNotEmpty()) LearningText("${LearnerLanguage.componentName(s.document, part.id, true)}: ${values.joinToString(" · ")}")
        }
    }
}

/**
 * Lesson sheet: title and menu, plan progress, prompt and concept note, demos picked by the part
 * types in play, prediction field, hints, optional diagnosis block, then the check and theory
 * buttons. The reveal and restart actions go through a confirmation dialog chosen by `confirm`.
 */
@Composable
fun LessonPanel(controller: WorkshopController, theory: TheoryController, onAccess: () -> Unit, onTheory: () -> Unit, onClose: () -> Unit) {
    // The State object is kept alongside `s` because ExportAction receives the State itself rather
    // than the snapshot.
    val state = controller.state.collectAsState()
    val s by state
    // Without a lesson, nothing is drawn, and the calls that follow never run.
    val lesson = s.lesson ?: return
    val plan = rememberLessonPlan(s)
    val files = rememberFileExchangeService()
    val scope = rememberCoroutineScope()
    var steps by rememberSaveable { mutableStateOf(false) }
    var menu by remember { mutableStateOf(false) }
    val scroll = rememberScrollState()
    var diagnosisTop by remember { mutableIntStateOf(0) }
    var confirm by rememberSaveable { mutableStateOf<String?>(null) }
    val small = MaterialTheme.typography.bodySmall
    LearningHelpHost(theory, "lesson-${lesson.id}") {
        Column(panel.verticalScroll(scroll), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(lesson.title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                Box {
                    IconButton({ menu = true }, content = W.menuGlyph)
                    DropdownMenu(menu, { menu = false }) {
                        // The menu closes first, and the export then runs in this composable's
                        // scope.
                        DropdownMenuItem(W.exportMenuLabel, { menu = false; scope.launch { ExportAction(files, controller, state)() } })
                        DropdownMenuItem(W.restartMenuLabel, { menu = false; confirm = "restart" })
                    }
                }
            }
            // With no plan, the banner, location line and checklist are all skipped. Any tool
            // other than the diagnosis block closes the sheet.
            plan?.let {
                // The time controls stand in the power row under this sheet; «Диагностика» is a block of this panel.
                LessonProgressBanner(it, compact = false, onOpen = { steps = !steps }, onTool = { tool ->
                    if (tool == "Диагностика") scope.launch { scroll.animateScrollTo(diagnosisTop) } else onClose()
                })
                LearningText(lessonControlLocation(it.current), color = MaterialTheme.colorScheme.onSurfaceVariant, style = small)
                if (steps) LessonPlanChecklist(it)
            }
            LearningText(lesson.learnerPrompt, linkTerms = true)
            LessonTeaching.concept(lesson).let { note ->
                Text(note.title, style = MaterialTheme.typography.titleSmall)
                LearningText(note.body, style = small, linkTerms = true)
                LearningText(note.hint, style = small, linkTerms = true)
            }
            // Part types from the starting circuit plus the palette. The primers and demos match
            // exact type id strings.
            val types = lesson.initialDocument.components.map { it.typeId } + lesson.availableComponents
            if ("LimitSwitch" in types) LimitSwitchPrimer()
            if ("EarthBusbar" in types || "Socket230" in types) EarthingSystemsDemo()
            if ("TrainingBreaker" in types || "Fuse" in types) OvercurrentDemo()
            if (lesson.predictionPrompt.isNotBlank()) {
                OutlinedTextField(s.prediction, controller::prediction, Modifier.fillMaxWidth(), label = { Text(lesson.predictionPrompt) })
            }
            // Shows the first `s.hints` levels; `take` clamps a count above the list size. The
            // hint button disables once all levels are shown.
            lesson.hintLevels.take(s.hints).forEachIndexed { index, hint -> LearningText("Подсказка ${index + 1}. $hint", linkTerms = true) }
            FlowRow(horizontalArrangement = gap) {
                OutlinedButton({ HintReference(controller)() }, enabled = s.hints < lesson.hintLevels.size) { Text("Подсказка") }
                OutlinedButton({ confirm = "reveal" }, content = W.showSolutionLabel)
            }
            lesson.faultCase?.let {
                Text("Диагностика", Modifier.onPlaced { diagnosisTop = it.positionInParent().y.toInt() }, style = MaterialTheme.typography.titleSmall)
                // Counts saved readings of the faulty circuit, taken from the measurements for the
                // current repair revision.
                val progress = Diagnosis.progress(lesson, Diagnosis.faultReadings(s.document, s.measurements, s.repairRevision))
                Text("Замеры неисправной цепи: ${progress.saved} из ${progress.total}", style = small)
                // An instruction appears only when a next reading remains and guided diagnosis is
                // on.
                progress.next?.takeIf { LessonGuidance.guidedDiagnosis(s) }?.let { LearningText(LessonGuidance.diagnosticInstruction(s, it), style = small) }
                FlowRow(horizontalArrangement = gap) {
                    // A chip is selected when `s.hypothesis` resolves to that option's id. An
                    // unknown hypothesis selects none.
                    Hypotheses.options.forEach { option ->
                        FilterChip(Hypotheses.option(s.hypothesis)?.id == option.id, { controller.hypothesis(option.id) }, { Text(option.label) })
                    }
                }
                // After a repair, only a repeat is offered, through the restart confirmation.
                if (s.repaired) OutlinedButton({ confirm = "restart" }, content = W.repeatDiagnosisLabel)
                else Button(controller::repairSelected, content = W.repairSelectedLabel)
            }
            // Disabled during a check, so a second check cannot start on top of a running one.
            Button(controller::check, Modifier.fillMaxWidth(), enabled = s.mode != SessionMode.Checking) { Text("Проверить задание") }
            TextButton(onTheory) { Text("Теория: ${TheoryCourse.unitForLesson(lesson.id).title} →") }
        }
    }
    // Both dialogs clear `confirm` before calling the controller, so the dialog is gone whichever
    // action runs.
    val close = { confirm = null }
    // Any other value, including null, shows no dialog.
    when (confirm) {
        "reveal" -> AlertDialog(
            close,
            { TextButton({ close(); controller.reveal() }, content = W.revealConfirmLabel) },
            dismissButton = { TextButton(close, content = W.continueAloneLabel) },
            title = W.revealTitle,
            text = W.revealText,
        )
        "restart" -> AlertDialog(
            close,
            { TextButton({ close(); controller.resetLesson() }, content = W.restartConfirmLabel) },
            dismissButton = { TextButton(close, content = W.restartCancelLabel) },
            title = W.restartTitle,
            text = W.restartText,
        )
    }
}

/**
 * Report screen: verdict, summary, conclusion on a pass, one line per observation, then constraint
 * failures and missing evidence. That last list is deduplicated, and any entry whose text, without
 * trailing dots, already appears in the summary is dropped. Buttons follow for restart, switching
 * variant, returning to editing, export and going back.
 */
@Composable
fun LessonResultScreen(controller: WorkshopController, onBack: () -> Unit) {
    val s by controller.state.collectAsState()
    val report = s.report ?: return
    val lesson = s.lesson
    // The course lesson with the current id. It is null when no lesson is loaded or its id is not
    // in Course.lessons, which hides the variant button.
    val base = lesson?.let { current -> Course.lessons.firstOrNull { it.id == current.id } }
    val files = rememberFileExchangeService()
    val scope = rememberCoroutineScope()
    val restart = ResultScreenResetLesson(controller)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            if (report.passed) "Задание выполнено" else "Задание пока не выполнено",
            color = if (report.passed) Green else MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.headlineSmall,
        )
        LearningText(report.summary)
        // The conclusion is shown only after a pass, and only if guidance has one for this lesson.
        if (report.passed) lesson?.let(NoviceLessonGuidance::conclusion)?.let { LearningText(it) }
        report.observations.forEach { observation ->
            val title = lesson?.let { NoviceLessonGuidance.observationTitle(it, observation.scenarioId) } ?: observation.title
            Text((if (observation.passed) "✓ " else "✗ ") + title, style = MaterialTheme.typography.titleSmall)
            // A failed observation shows its failure text, or else its first failed assertion as
            // expected versus actual. If neither exists, nothing is shown.
            if (!observation.passed) (observation.failure ?: observation.assertions.firstOrNull { !it.passed }?.let { "Ожидалось ${it.expected}; получено ${it.actual}" })
                ?.let { LearningText(it, style = MaterialTheme.typography.bodySmall) }
        }
        (report.constraintFailures + report.evidenceMissing).distinct().filterNot { it.trimEnd('.') in report.summary }
            .forEach { LearningText("• $it") }
        // Both restart buttons share one `ResultScreenResetLesson` value built above.
        if (s.solutionRevealed) Button(restart, content = W.solveFromStarterLabel)
        if (lesson?.mode == "DIAGNOSIS") Button(restart, content = W.repeatDiagnosisNextLabel)
        // `!s.transfer` flips between the transfer variant and the base lesson. The label depends
        // on the current variant and on whether the check passed.
        if (base != null) OutlinedButton(
            { controller.startLesson(base, !s.transfer) },
            content = when {
                s.transfer -> if (report.passed) W.ownCircuitAfterPassLabel else W.ownCircuitAfterFailLabel
                else -> if (report.passed) W.otherCircuitAfterPassLabel else W.otherCircuitAfterFailLabel
            },
        )
        OutlinedButton({ controller.resumeEditing() }, content = W.backToCircuitLabel)
        // Exports with the snapshot `s` taken at composition.
        OutlinedButton({ scope.launch { exportArchivedLesson(files, s, controller) } }, content = W.exportButtonLabel)
        TextButton(onBack, content = W.backToLessonsLabel)
    }
}

/**
 * A stack of up to three messages: the lesson restart notice, a save failure with a retry button,
 * and a dismissible controller notice. Any or all of them can show at once.
 */
@Composable
fun WorkshopMessages(controller: WorkshopController) {
    val s by controller.state.collectAsState()
    Column(panel, verticalArrangement = gap) {
        s.lessonRestartNotice?.let { LearningText(it, color = MaterialTheme.colorScheme.error) }
        if (s.saveFailed) Surface(color = MaterialTheme.colorScheme.errorContainer, shape = MaterialTheme.shapes.small) {
            Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.save_failed), Modifier.weight(1f))
                TextButton(WorkshopMessagePersist(controller)) { W.retrySaveLabel() }
            }
        }
        s.notice?.let { notice ->
            Surface(color = MaterialTheme.colorScheme.secondaryContainer, shape = MaterialTheme.shapes.small) {
                Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    LearningText(notice, Modifier.weight(1f))
                    IconButton(WorkshopMessageDismiss(controller), content = W.closeGlyph)
                }
            }
        }
    }
}
