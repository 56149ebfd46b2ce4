/*
 * Grades a learner's circuit against a lesson in up to three layers: static constraint checks,
 * scenario runs through the simulation engine, and recorded learner evidence. evaluatePhysical
 * gathers constraint issues and runs each functional test through a ScenarioRunner. It may then
 * retry the tests with their step lists swapped, open each mandatory part to see whether the
 * circuit works around it, and append a full toggle table. The first constraint issue, or else the
 * first failing scenario, becomes the summary. evaluate turns coroutine cancellation into the
 * cancel check, and evaluateWithEvidence adds validateEvidence issues on top of the physical
 * report.
 */
package ru.fenvovan.assessment

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import ru.fenvovan.content.LessonDefinition
import ru.fenvovan.domain.CircuitDocument
import ru.fenvovan.domain.ComponentCatalog
import ru.fenvovan.domain.ViewKind
import ru.fenvovan.domain.validateDocument
import ru.fenvovan.simulation.DefaultSimulationEngine
import ru.fenvovan.simulation.DeviceState
import ru.fenvovan.simulation.FaultInstance
import ru.fenvovan.simulation.FaultKind
import ru.fenvovan.simulation.SimulationEngine
import ru.fenvovan.simulation.SimulationInput
import ru.fenvovan.simulation.SimulationResult
import ru.fenvovan.simulation.SimulationState

/**
 * The simulation engine is the only state this class holds; scenario runs, bypass probes and the
 * toggle table all solve through it.
 */
class RealAssessmentEngine(
    private val simulation: SimulationEngine = DefaultSimulationEngine()
) : AssessmentEngine {
    override suspend fun evaluate(
        lesson: LessonDefinition,
        candidate: CircuitDocument
    ): AssessmentReport {
        // The context is captured here because the cancel lambda is not a suspend function.
        // ensureActive throws CancellationException once the job is cancelled, so the lambda never
        // returns true, and cancellation ends the run with an exception rather than a cancelled
        // observation.
        val coroutineContext = currentCoroutineContext()
        return evaluatePhysical(lesson, candidate) {
            coroutineContext.ensureActive()
            false
        }
    }

    suspend fun evaluateWithEvidence(
        lesson: LessonDefinition,
        candidate: CircuitDocument,
        evidence: LearnerEvidence
    ): AssessmentReport {
        // The physical run comes first, and evidence is validated whether or not it passed.
        val physical = evaluate(lesson, candidate)
        val evidenceIssues = validateEvidence(lesson, candidate, evidence)
        // The report passes only when both layers pass. evidenceMissing carries the evidence
        // issues even when the physical check already failed.
        return physical.copy(
            passed = physical.passed && evidenceIssues.isEmpty(),
            summary = when {
                // A physical failure takes precedence over evidence issues in the summary.
                !physical.passed -> physical.summary
                // Trailing periods are trimmed so the separator does not double them; for example,
                // ["Измерьте.", "Исправьте"] becomes "Измерьте. Исправьте".
                evidenceIssues.isNotEmpty() -> evidenceIssues.joinToString(". ") { it.trimEnd('.') }
                else -> "Схема работает во всех заданных режимах. Условия задания выполнены."
            },
            evidenceMissing = evidenceIssues
        )
    }

    fun evaluatePhysical(
        lesson: LessonDefinition,
        candidate: CircuitDocument,
        cancelled: () -> Boolean = { false }
    ): AssessmentReport {
        // The list is mutable because the bypass probe below appends to it.
        val constraintIssues = validateConstraints(lesson, candidate).toMutableList()
        val runner = ScenarioRunner(simulation)
        // The tests whose results stand in logic; the bypass check re-runs these.
        var tests = lesson.functionalTests
        val logic = tests
            .map { runner.run(candidate, it, cancelled = cancelled) }
            .toMutableList()
        // The retry applies only when there are exactly two tests and at least one of them failed.
        if (lesson.behaviorRule == "EITHER_THROW_ORDER" && logic.size == 2 && !logic.all { it.passed }) {
            // Проверяем оба сценария с шагами, переставленными местами,
            // и оставляем вариант, в котором пройдено больше испытаний.
            val swappedTests = lesson.functionalTests.mapIndexed { index, test ->
                test.copy(steps = lesson.functionalTests[1 - index].steps)
            }
            val swapped = swappedTests.map { runner.run(candidate, it, cancelled = cancelled) }
            // Only a strictly better count wins. For example, 1 of 2 passing originally against 2
            // of 2 swapped adopts the swap, while a tie keeps the original order.
            if (swapped.count { it.passed } > logic.count { it.passed }) {
                logic.clear()
                logic += swapped
                // tests is reassigned so that the bypass probe re-runs whichever order was kept.
                tests = swappedTests
            }
        }
        // The bypass probe runs only once every functional test has passed.
        if (logic.isNotEmpty() && logic.all { it.passed }) {
            val mandatory = lesson.constraints
                .filter { it.kind == "REQUIRE_FUNCTIONAL_COMPONENT" }
                .distinctBy { it.target }
            for (constraint in mandatory) {
                // An absent part is skipped here because validateConstraints already reports it.
                if (candidate.component(constraint.target) == null) continue
                // The part is simulated as open. If every test still passes without it, the
                // working path does not go through it.
                val fault = listOf(FaultInstance(FaultKind.OPEN_COMPONENT, constraint.target))
                if (tests.all { runner.run(candidate, it, fault, cancelled).passed }) {
                    val name = AssessmentLanguage.componentName(candidate, constraint.target)
                    constraintIssues.add("Подключите деталь «$name» в рабочий путь: сейчас цепь выполняет задание в обход неё")
                }
            }
        }
        // The toggle table is appended after the bypass probe, so the probe never re-runs it.
        if (lesson.behaviorRule == "EACH_CONTROL_TOGGLES") {
            logic += togglingRule(lesson, candidate, cancelled)
        }
        // An empty logic list counts as a failure, so a lesson without tests cannot pass.
        val passed = constraintIssues.isEmpty() && logic.isNotEmpty() && logic.all { it.passed }
        val firstLogic = logic.firstOrNull { !it.passed }
        val summary = when {
            constraintIssues.isNotEmpty() -> constraintIssues.first()
            firstLogic != null -> {
                val failedAssertion = firstLogic.assertions.firstOrNull { !it.passed }
                // The message uses the first failed assertion, then the scenario's failure text,
                // and falls back to an empty string.
                val fault = failedAssertion?.let { "ожидалось ${it.expected}; получено ${it.actual}" } ?: firstLogic.failure ?: ""
                "Режим «${firstLogic.title}»: $fault"
            }
            else -> "Все ${logic.size} заданных испытаний пройдены."
        }
        // physicalPassed equals passed here; evaluateWithEvidence copies the report and leaves
        // this field unchanged.
        return AssessmentReport(
            passed,
            logic,
            constraintIssues,
            summary,
            circuitRevision = candidate.circuitRevision,
            physicalPassed = passed
        )
    }

    private fun togglingRule(
        lesson: LessonDefinition,
        document: CircuitDocument,
        cancelled: () -> Boolean
    ): ScenarioObservation {
        val controls = lesson.controlIds
        // Every combination is solved once, so the cap limits the table to 4096 rows.
        if (controls.isEmpty() || controls.size > 12) {
            return ScenarioObservation(
                scenarioId = "toggle",
                title = "Полная таблица",
                passed = false,
                assertions = emptyList(),
                failure = "Неподдерживаемый размер таблицы"
            )
        }
        val result = mutableListOf<AssertionObservation>()
        val previous = mutableMapOf<Int, Boolean>()
        // One row per combination of control states; for example, 3 controls give 8 rows.
        val rows = 1 shl controls.size
        for (mask in 0 until rows) {
            if (cancelled()) {
                return ScenarioObservation("toggle", "Полная таблица", false, result, failure = "Проверка отменена")
            }
            // Bit i of mask is the state of controls[i]. For example, mask 5 with three controls
            // turns on the first and third.
            val states = controls.mapIndexed { bit, id -> id to ((mask and (1 shl bit)) != 0) }.toMap()
            val solved = simulation.solve(SimulationInput(document, SimulationState(states)))
            val device = (solved as? SimulationResult.Solved)?.deviceStates?.get(lesson.observedDevice)
            // Only ON or DARK count as settled. Any other state, or an unsolved circuit, fails
            // that row and leaves it out of previous.
            val settled = device == DeviceState.ON || device == DeviceState.DARK
            if (settled) previous[mask] = device == DeviceState.ON
            val observedName = AssessmentLanguage.componentName(document, lesson.observedDevice)
            result += AssertionObservation(
                step = mask,
                passed = settled,
                expected = "$observedName должна светиться или быть погашенной. ${AssessmentLanguage.controlStates(document, states)}",
                actual = device?.let { AssessmentLanguage.stateName(it.name) } ?: "Не удалось рассчитать цепь"
            )
        }
        // Only settled rows are compared with their neighbours.
        for ((mask, before) in previous) {
            controls.forEachIndexed { bit, id ->
                val toggled = mask xor (1 shl bit)
                // Each pair of masks that differ in one bit is checked once, from the lower mask.
                // For example, mask 1 with bit 1 gives 3 and is checked, while mask 3 with bit 1
                // gives 1 and is skipped.
                if (mask < toggled) {
                    val states = controls.mapIndexed { b, controlId -> controlId to ((mask and (1 shl b)) != 0) }.toMap()
                    // The pair passes only if the neighbouring row settled and its light differs
                    // from this row's.
                    result += AssertionObservation(
                        step = mask,
                        passed = previous[toggled] != null && previous[toggled] != before,
                        expected = "Одно переключение детали «${AssessmentLanguage.componentName(document, id)}» должно изменить свет лампы. До переключения: ${AssessmentLanguage.controlStates(document, states)}",
                        actual = "До переключения ${lampState(before)}; после — ${lampState(previous[toggled])}"
                    )
                }
            }
        }
        val summary = "Все ${rows} положения и переключение каждого контакта"
        // The table passes only if it produced assertions and all of them passed.
        return ScenarioObservation("toggle", summary, result.isNotEmpty() && result.all { it.passed }, result)
    }

    /**
     * null means the neighbouring row never settled.
     */
    private fun lampState(value: Boolean?): String = when (value) {
        true -> "лампа светится"
        false -> "лампа не светится"
        null -> "результат не получен"
    }

    private fun validateConstraints(lesson: LessonDefinition, document: CircuitDocument): List<String> {
        val issues = mutableListOf<String>()
        // Document validation, the model profile and wiring requirements are checked before the
        // lesson's own constraints.
        validateDocument(document).forEach { issues.add(it.message) }
        if (document.modelProfile != lesson.modelProfile) issues.add("Профиль модели не соответствует заданию")
        issues.addAll(WiringRequirements.unmet(lesson, document))
        // Kinds that WiringRequirements handles are skipped so the same requirement is not
        // reported twice; unknown kinds add a generic issue.
        lesson.constraints.forEach { constraint ->
            if (WiringRequirements.handles(constraint.kind)) return@forEach
            when (constraint.kind) {
                "REQUIRE_COMPONENT" -> {
                    val actual = document.component(constraint.target)?.typeId
                    // A missing part also gives a null type, so it gets the same "add this part"
                    // message.
                    if (actual != constraint.value) {
                        issues.add("Добавьте деталь «${AssessmentLanguage.typeName(constraint.value)}» с обозначением «${constraint.target}»")
                    }
                }
                "REQUIRE_CONNECTED" -> {
                    // This counts wires touching the target; a wire with both ends on the target
                    // counts once.
                    val connected = document.wires.count { it.from.componentId == constraint.target || it.to.componentId == constraint.target }
                    if (connected < constraint.minimum) issues.add("Подключите деталь «${AssessmentLanguage.componentName(document, constraint.target)}» к цепи")
                }
                "REQUIRE_ROTATION" -> {
                    // An unknown view name leaves the rotation null, which is reported as an
                    // issue.
                    val view = ViewKind.entries.firstOrNull { it.name == constraint.value }
                    val actual = view?.let { document.layout(it).placements[constraint.target]?.rotation }
                    // Both range bounds are inclusive.
                    if (actual == null || actual < constraint.minimum || actual > constraint.maximum) {
                        // Any view other than MOUNTING is named as the schematic view.
                        val viewName = if (view == ViewKind.MOUNTING) "монтажном" else "схемном"
                        issues.add("Поверните деталь «${AssessmentLanguage.componentName(document, constraint.target)}» в $viewName виде")
                    }
                }
                "REQUIRE_FUNCTIONAL_COMPONENT" -> {
                    if (document.component(constraint.target) == null) {
                        issues.add("Верните обязательную деталь «${constraint.target}» и подключите её в рабочий путь")
                    }
                }
                else -> issues.add("Не удалось прочитать обязательное условие урока")
            }
        }
        document.components.forEach { component ->
            val definition = ComponentCatalog.get(component.typeId)
            // Range keys have the form "typeId.parameterId". Unknown types and parameters without
            // a range are skipped, and a value that is not set falls back to the catalog default.
            definition?.parameters?.forEach { (parameterId, _) ->
                val range = lesson.allowedParameterRanges["${component.typeId}.$parameterId"] ?: return@forEach
                val value = component.parameters[parameterId]
                    ?: definition.parameters[parameterId]?.default
                    ?: return@forEach
                if (value < range.minimum || value > range.maximum) {
                    issues.add("${AssessmentLanguage.componentName(document, component.id)}: значение настройки не соответствует условию задания")
                }
            }
        }
        return issues
    }

    internal fun validateEvidence(
        lesson: LessonDefinition,
        candidate: CircuitDocument,
        evidence: LearnerEvidence
    ): List<String> {
        val issues = mutableListOf<String>()
        // Fault readings are gathered only in DIAGNOSIS mode. Elsewhere they stay empty, which the
        // hypothesis check below also sees.
        val faultMeasurements = if (lesson.mode != "DIAGNOSIS") {
            emptyList()
        } else {
            // A revision is passed only for a repaired circuit, taken from repairRevision or else
            // the current revision.
            val faultRevision = if (evidence.repaired) {
                evidence.repairRevision ?: candidate.circuitRevision
            } else {
                null
            }
            Diagnosis.faultReadings(candidate, evidence.measurements, faultRevision)
        }
        if (lesson.completionRules.contains("REQUIRE_MEASUREMENT")) {
            val recordedMeasurements = if (lesson.mode == "DIAGNOSIS") {
                faultMeasurements
            } else {
                // Outside diagnosis, only measurements that are current for this circuit count.
                evidence.measurements.filter { it.isCurrent(candidate) }
            }
            // Outside diagnosis, the generic message appears only when the tests define no
            // measurement requirements; otherwise pendingMeasurements names the specific readings
            // still needed.
            if (recordedMeasurements.isEmpty() && (lesson.mode == "DIAGNOSIS" || MeasurementEvidence.requirements(lesson.functionalTests).isEmpty())) {
                issues.add(if (lesson.mode == "DIAGNOSIS") {
                    "До исправления поставьте щупы на выбранные точки и нажмите «Измерить», чтобы записать результат"
                } else {
                    "После последнего изменения цепи поставьте щупы и нажмите «Измерить», чтобы сохранить новое показание"
                })
            }
            MeasurementEvidence.pendingMeasurements(
                lesson = lesson,
                document = candidate,
                measurements = evidence.measurements,
                events = evidence.events
            ).forEach { requirement ->
                issues.add(AssessmentLanguage.measurementInstruction(candidate, requirement))
            }
        }
        val meterFuse = MeterFuseEvidence.from(
            lesson,
            candidate.circuitRevision,
            evidence.measurements,
            evidence.events,
            evidence.tripped
        )
        // A null result adds nothing; only a fuse explicitly not replaced raises the issue.
        if (meterFuse?.replaced == false) {
            issues.add("Выключите питание и замените предохранитель того прибора, на котором записано срабатывание.")
        }
        if (!TimedEvidence.complete(lesson, candidate.circuitRevision, evidence.events)) {
            issues.add("Завершите опыт на этой схеме. Выполните переключения и продвиньте время по шагам плана.")
        }
        if (!OperatingReadingEvidence.complete(lesson, candidate.circuitRevision, evidence.events)) {
            issues.add("После возврата к прежнему положению управления снова откройте «Показания» и посмотрите результат этого шага.")
        }
        // The check uses the fault readings, which are empty outside DIAGNOSIS mode.
        if (lesson.completionRules.contains("REQUIRE_HYPOTHESIS") && !Diagnosis.confirms(lesson, evidence.hypothesis, faultMeasurements)) {
            issues.add("Измерения пока не подтверждают выбранную причину неисправности")
        }
        if (lesson.completionRules.contains("REQUIRE_REPAIR") && !evidence.repaired) {
            issues.add("Исправьте неисправность и проверьте схему ещё раз")
        }
        return issues
    }
}
