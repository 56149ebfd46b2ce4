/*
 * Builds the ordered checklist shown to a learner for the current lesson, deriving every step from
 * a WorkshopState. forState picks one builder by lesson mode and module (diagnosis, introductory
 * M01 lessons or the general path), appends the final check, then marks the first unfinished item
 * as current, earlier ones as done and later ones as upcoming. Each builder returns private Item
 * records whose done flags come from state.events, stored measurements, powered control runs,
 * runtime controls, or the document compared with the lesson's initial document. Control positions
 * are packed into bit masks where bit i follows ids[i] from practiceControlIds.
 * readingsViewedEvent and operatingReadingEvents produce event keys that the readings items later
 * look up in state.events.
 */
package ru.fenvovan.ui

import ru.fenvovan.assessment.AssessmentLanguage
import ru.fenvovan.assessment.Diagnosis
import ru.fenvovan.assessment.MeasurementEvidence
import ru.fenvovan.assessment.OperatingReading
import ru.fenvovan.assessment.OperatingReadingEvidence
import ru.fenvovan.assessment.RequiredMeasurement
import ru.fenvovan.assessment.TimedEvidence
import ru.fenvovan.assessment.TimedObservation
import ru.fenvovan.assessment.TimedStatus
import ru.fenvovan.assessment.manualControlValue
import ru.fenvovan.assessment.operatingScenarios
import ru.fenvovan.assessment.practiceControlIds
import ru.fenvovan.content.LessonDefinition
import ru.fenvovan.content.StepKind
import ru.fenvovan.content.TestScenario
import ru.fenvovan.domain.ComponentCatalog
import ru.fenvovan.domain.MeterMode
import ru.fenvovan.domain.PinRef
import ru.fenvovan.domain.ViewKind
import ru.fenvovan.presentation.DiagramContact
import ru.fenvovan.presentation.LearnerLanguage
import ru.fenvovan.presentation.LessonGuidance
import ru.fenvovan.presentation.ProtectionExperimentStep
import ru.fenvovan.presentation.SessionMode
import ru.fenvovan.presentation.WorkshopState
import ru.fenvovan.presentation.controlMask
import ru.fenvovan.presentation.observedPoweredControl
import ru.fenvovan.presentation.poweredControlRuns
import ru.fenvovan.presentation.travellerBaseline
import ru.fenvovan.presentation.workingTravellerPolarity
import ru.fenvovan.simulation.SimulationResult

/**
 * Holds no fields of its own, so a plan is rebuilt from the WorkshopState on each call and nothing
 * carries over between calls.
 */
internal object LessonPlans {
    /**
     * Returns the event key that ticks the "readings" item built by introductory for M01-04,
     * M01-05 and M01-07, or null while viewing the readings should not count yet. The key embeds
     * circuitRevision, so after any rewiring the earlier viewing no longer matches and the item
     * goes back to not done.
     */
    fun readingsViewedEvent(state: WorkshopState): String? {
        val lesson = state.lesson ?: return null
        // TRANSFER variants of these lessons are excluded, and forState sends them to general
        // instead of introductory, so no readings item would ever look for this key.
        val scienceReading = lesson.mode != "TRANSFER" &&
            lesson.id in setOf("M01-04", "M01-05", "M01-07")
        if (!scienceReading || state.mode != SessionMode.Running || state.result !is SimulationResult.Solved) return null
        // In M01-07 the bypass current must be observed before the readings count, the same phase
        // that introductory treats as observingBypass.
        if (lesson.id == "M01-07" && !NoviceLessonGuidance.sawBypassCurrent(state)) return null
        if (!NoviceLessonGuidance.assemblyReady(state)) return null
        // Any measurement still pending against the stored measurements blocks the event, so
        // readings can only be recorded once every required measurement is saved.
        if (LessonGuidance.pendingMeasurements(lesson, state.document, state.measurements).isNotEmpty()) return null
        // This string format must stay identical to readingsEvent in introductory, otherwise the
        // readings item can never become done.
        return "plan-readings:${state.document.circuitRevision}"
    }

    /**
     * Returns null when no lesson is loaded. The builder order below decides which lessons use
     * which plan shape, and the final check is always the last item.
     */
    fun forState(state: WorkshopState): LessonPlan? {
        val lesson = state.lesson ?: return null
        // DIAGNOSIS is tested first, so a diagnosis lesson in module M01 still gets the diagnosis
        // plan. Only non-TRANSFER M01 lessons use introductory.
        val items = when {
            lesson.mode == "DIAGNOSIS" -> diagnosis(state, lesson)
            lesson.moduleId == "M01" && lesson.mode != "TRANSFER" -> introductory(state, lesson)
            else -> general(state, lesson)
        } + finalCheck(state)
        // currentIndex is the first item whose done flag is false, or -1 when every item is done.
        // Example: done flags [true, false, true] give 1, and [true, true] give indexOfFirst = -1,
        // which becomes items.size = 2, fails takeIf and ends as -1. The list is never empty
        // because finalCheck is always appended.
        val currentIndex = items.indexOfFirst { !it.done }.let { if (it >= 0) it else items.size }.takeIf { it < items.size } ?: -1
        // M01-01 and M01-02 get a fixed objective text unless the lesson is a TRANSFER, which is
        // checked first and keeps lesson.objective.
        val objective = when {
            lesson.mode == "TRANSFER" -> lesson.objective
            lesson.id == "M01-01" -> "Соберите замкнутый путь от источника через лампу и обратно."
            lesson.id == "M01-02" -> "Разорвите цепь выключателем и сохраните напряжение на его контактах."
            else -> lesson.objective
        }
        val statuses = items.mapIndexed { index, item ->
            val status = when {
                // Status follows position, not each item's own flag. Flags [false, true] give
                // CURRENT then UPCOMING, and an item before the current one shows DONE even if its
                // flag was false. This cannot occur, since current is the first false flag.
                currentIndex < 0 || index < currentIndex -> LessonPlanStatus.DONE
                index == currentIndex -> LessonPlanStatus.CURRENT
                else -> LessonPlanStatus.UPCOMING
            }
            // Arguments are positional, so their order must match the LessonPlanStep constructor.
            LessonPlanStep(
                item.id,
                item.title,
                item.detail,
                status,
                item.action,
                item.label,
                item.target,
                item.controlValue,
                item.seconds,
                item.lookup
            )
        }
        return LessonPlan(objective, statuses)
    }

    /**
     * Plan for the introductory M01 lessons: a prepare item whose text and action depend on the
     * lesson and on the bypass phase, then lesson-specific switch, measurement, lookup, power,
     * control and readings items, in that order.
     */
    private fun introductory(state: WorkshopState, lesson: LessonDefinition): List<Item> = buildList {
        // During the first phase of M01-07 the learner must see the current through the bypass
        // before removing it. Until NoviceLessonGuidance.sawBypassCurrent reports that, the
        // assembly is never counted ready.
        val observingBypass = lesson.id == "M01-07" && !NoviceLessonGuidance.sawBypassCurrent(state)
        val bypass = NoviceLessonGuidance.bypassWireId(state)
        // wrongBypass means the observation is still pending but no bypass wire can be found, so
        // the wire has to be put back before the first observation.
        val wrongBypass = observingBypass && bypass == null
        // ready is the done flag of the prepare item, so in the bypass phase that item stays
        // current even if the assembly itself is complete.
        val ready = NoviceLessonGuidance.assemblyReady(state) && !observingBypass
        val running = state.mode == SessionMode.Running
        add(Item(
            "prepare",
            when {
                wrongBypass -> "Верните провод для первого наблюдения"
                lesson.id == "M01-01" -> "Соедините источник и лампу"
                lesson.id == "M01-02" -> "Уберите лишний провод у выключателя"
                lesson.id == "M01-04" -> "Замкните путь через лампу"
                lesson.id == "M01-05" -> "Соберите две отдельные ветви"
                lesson.id == "M01-06" -> "Подключите клеммник в рабочий путь"
                lesson.id == "M01-07" -> "Сравните цепь с обходом и без него"
                else -> "Подключите выключатель и лампу"
            },
            if (ready) {
                "Соединения подготовлены для этого опыта."
            } else {
                // When not ready, the text comes from NoviceLessonGuidance.nextStep, falling back
                // to lesson.learnerPrompt when that returns null.
                NoviceLessonGuidance.nextStep(state) ?: lesson.learnerPrompt
            },
            ready,
            when {
                // Branch order matters. wrongBypass implies observingBypass, so its cases must
                // come first. Example: M01-07 running with no bypass wire gives POWER_OFF, while
                // the same state powered off gives EDIT_BOARD.
                wrongBypass && running -> LessonPlanAction.POWER_OFF
                wrongBypass -> LessonPlanAction.EDIT_BOARD
                observingBypass && !running -> LessonPlanAction.POWER_ON
                observingBypass -> LessonPlanAction.OPEN_TASK
                !ready && running -> LessonPlanAction.POWER_OFF
                else -> LessonPlanAction.EDIT_BOARD
            },
            when {
                wrongBypass && running -> "Выключить питание"
                wrongBypass -> "К соединениям"
                observingBypass && !running -> "Включить питание"
                observingBypass -> "Посмотреть ток цепи"
                !ready && running -> "Выключить питание"
                // The last three label cases only change the wording. The action for them stays
                // EDIT_BOARD, and the bypass id is passed as the item's target so the interface
                // can point at that wire.
                bypass == null -> "К соединениям"
                state.selected == bypass -> "Удалить выбранный провод"
                else -> "Выделить лишний провод"
            },
            bypass
        ))

        // M01-02 adds a step to open S1. It is done whenever the runtime control S1 is not true,
        // including when S1 has no runtime entry, and it targets S1 with control value false.
        if (lesson.id == "M01-02") {
            add(Item(
                "switch-open",
                "Разомкните выключатель",
                "Нажмите клавишу выключателя S1 на схеме и выберите положение «0». Его контакты разомкнутся.",
                state.runtime.controls["S1"] != true,
                LessonPlanAction.TOGGLE_CONTROL,
                "Выключить S1",
                "S1",
                false
            ))
        }
        // Measurement items come before the power step, so in these lessons they are taken before
        // the circuit is switched on.
        addAll(measurements(state, lesson))
        // Only M01-06 gets contact lookups here, and only the wiring-phase set.
        // diagramObservations returns nothing in this phase for other lessons.
        if (lesson.id == "M01-06") addAll(diagramObservations(state, lesson, wiringPhase = true))
        // M01-02 has no power step. Its measurement and switch items are the whole practical part.
        if (lesson.id != "M01-02") add(power(state))
        // M01-03 and M01-08 close S1 and then open it. afterOn = true asks observedPoweredControl
        // to count the opening only after the closing, so the pair is checked as a sequence.
        if (lesson.id in setOf("M01-03", "M01-08")) {
            add(control(state, "S1", true, "Замкните выключатель",
                "Выберите «1» и посмотрите, загорается ли лампа."))
            add(control(state, "S1", false, "Разомкните выключатель",
                "Выберите «0» и сравните состояние лампы.", afterOn = true))
        }
        if (lesson.id in setOf("M01-04", "M01-05", "M01-07")) {
            // Built with the same format as readingsViewedEvent, so this item is done only after
            // that event was stored for the current circuit revision. The action switches between
            // POWER_ON and OPEN_TASK with the running state.
            val readingsEvent = "plan-readings:${state.document.circuitRevision}"
            add(Item(
                "readings",
                "Сравните показания цепи",
                when (lesson.id) {
                    "M01-04" -> "Посмотрите напряжение между выводами лампы и ток через неё. Это разные величины."
                    "M01-05" -> "Сравните токи первой и второй лампы при одном напряжении источника."
                    else -> "Сравните ток источника и свет лампы после удаления обхода."
                },
                readingsEvent in state.events,
                if (running) LessonPlanAction.OPEN_TASK else LessonPlanAction.POWER_ON,
                if (running) "Посмотреть показания" else "Включить питание"
            ))
        }
    }

    /**
     * Maps a lesson, and whether it is a transfer, to the component, parameter and instruction the
     * learner must change. Every other combination returns null and adds no item. M07-08 and
     * M11-02 apply in both modes, with different component or wording.
     */
    private fun parameterAdjustment(state: WorkshopState, lesson: LessonDefinition): Item? {
        val transfer = state.transfer
        val (componentId, parameterId, instruction) = when {
            lesson.id == "M07-08" && transfer -> Triple(
                "R2",
                "r",
                "Рассчитайте сопротивление второй нагрузки для 200 Вт при 230 В."
            )
            lesson.id == "M07-08" -> Triple(
                "L1",
                "r",
                "Рассчитайте сопротивление лампы на 230 В и 60 Вт. Используйте R = U² / P."
            )
            lesson.id == "M10-04" && !transfer -> Triple(
                "H1",
                "r",
                "Рассчитайте сопротивление нагревателя на 1000 Вт при 230 В. Используйте R = U² / P."
            )
            lesson.id == "M11-02" -> Triple(
                "P1",
                "position",
                if (transfer) {
                    "Подберите положение ползунка для 3 В между W и выводом 2 при подключённой нагрузке R1."
                } else {
                    "Подберите положение ползунка для 3 В между W и выводом 2."
                }
            )
            lesson.id == "M11-04" && !transfer -> Triple(
                "P1",
                "r",
                "Подберите полное сопротивление потенциометра, чтобы под нагрузкой выходное напряжение осталось от 5,7 до 5,95 В."
            )
            lesson.id == "M11-06" && !transfer -> Triple(
                "P1",
                "position",
                "Сравните яркость при исходном положении и после поворота ручки. Цель — мощность индикатора от 0,03 до 0,04 Вт."
            )
            lesson.id == "M11-07" && !transfer -> Triple(
                "P1",
                "position",
                "Перед измерением трёх участков установите ползунок на 25%."
            )
            else -> return null
        }
        val current = state.document.component(componentId)
        // Without that component in the lesson's initial document there is nothing to compare
        // against, so no item is produced. A component missing only from the current document
        // still yields an item asking to put it back.
        val initial = lesson.initialDocument.component(componentId) ?: return null
        // For M11-07 the slider must be at exactly 25.0. For the other lessons any change from the
        // initial value marks the step done, whatever the new value is. A missing component is
        // never done.
        val done = current != null && (if (lesson.id == "M11-07") {
            current.value(parameterId) == 25.0
        } else {
            current.value(parameterId) != initial.value(parameterId)
        })
        // Slider position may be changed while powered, but a resistance change first needs power
        // off, which is reflected in both the detail text and the action.
        val needsOffPower = state.mode == SessionMode.Running && parameterId != "position"
        val parameterName = if (parameterId == "position") "положение ползунка" else "сопротивление"
        return Item(
            "adjust-parameter",
            "Настройте $componentId",
            when {
                current == null -> "Верните деталь $componentId на схему, чтобы изменить её настройку."
                needsOffPower -> "$instruction Выключите питание для изменения настройки."
                else -> "$instruction Нажмите на корпус $componentId и откройте «Свойства», чтобы изменить $parameterName."
            },
            done,
            if (needsOffPower) LessonPlanAction.POWER_OFF else LessonPlanAction.EDIT_BOARD,
            if (needsOffPower) "Выключить питание" else "Свойства детали"
        )
    }

    /**
     * Adds contact-lookup items for M04 lessons and M01-06 and returns an empty list for all
     * others. wiringPhase chooses which set is wanted. general calls this once before its
     * preparation item (false) and once after it (true), and introductory calls it with true only.
     */
    private fun diagramObservations(
        state: WorkshopState,
        lesson: LessonDefinition,
        wiringPhase: Boolean
    ): List<Item> = buildList {
        if (lesson.moduleId != "M04" && lesson.id != "M01-06") return@buildList
        when (lesson.id) {
            "M04-04" -> if (!wiringPhase) {
                if (state.transfer) {
                    locate(state, ViewKind.MOUNTING, "S1.1", "S2.1")
                    locate(state, ViewKind.SCHEMATIC, "S1.1", "S2.1")
                } else {
                    // S1 counts as rotated if its rotation in any view differs from the initial
                    // one modulo 360. Example: current 450 and original 90 give 360.mod(360) = 0,
                    // so it is not rotated. A missing placement counts as rotation 0.
                    val rotated = ViewKind.entries.any { view ->
                        val current = state.document.layout(view).placements["S1"]?.rotation ?: 0
                        val original = lesson.initialDocument.layout(view).placements["S1"]?.rotation ?: 0
                        (current - original).mod(360) != 0
                    }
                    val running = state.mode == SessionMode.Running
                    add(
                        Item(
                            "rotate-S1",
                            "Поверните выключатель S1",
                            when {
                                // Only while running and not yet rotated does the text ask to
                                // power off. Once rotated the instruction text returns, and the
                                // item is done.
                                running && !rotated -> "Выключите питание перед поворотом детали."
                                else -> "Удержите палец на выключателе S1 и выберите «Свойства». Нажмите «Повернуть 90°» и найдите выводы 1 и 2 в новом положении."
                            },
                            rotated,
                            if (running) LessonPlanAction.POWER_OFF else LessonPlanAction.EDIT_BOARD,
                            if (running) "Выключить питание" else "Свойства"
                        )
                    )
                }
            }
            "M04-01" -> if (!wiringPhase) {
                if (state.transfer) {
                    locate(state, ViewKind.SCHEMATIC, "S1.C")
                    locate(state, ViewKind.MOUNTING, "S1.C")
                } else {
                    locate(state, ViewKind.SCHEMATIC, "S1.C", "S1.T2")
                    locate(state, ViewKind.MOUNTING, "S1.C", "S1.T2")
                }
            }
            "M04-05" -> if (state.transfer) {
                // In the M04-05 transfer the mounting view is checked during wiring and the
                // schematic view afterwards. The non-transfer variant checks both views after
                // wiring only.
                if (wiringPhase) locate(state, ViewKind.MOUNTING, "X1.2", "X2.2")
                else locate(state, ViewKind.SCHEMATIC, "X1.2", "X2.2")
            } else if (!wiringPhase) {
                locate(state, ViewKind.SCHEMATIC, "S1.T2", "S2.T2")
                locate(state, ViewKind.MOUNTING, "S1.T2", "S2.T2")
            }
            "M04-06" -> if (state.transfer) {
                // For M04-06 the views swap between transfer and non-transfer: the transfer looks
                // at the schematic while wiring and the mounting view afterwards, adding S1.2 only
                // in the non-transfer case.
                if (wiringPhase) locate(state, ViewKind.SCHEMATIC, "L1.1", "L2.1")
                else locate(state, ViewKind.MOUNTING, "L1.1", "L2.1")
            } else if (wiringPhase) {
                locate(state, ViewKind.SCHEMATIC, "L1.1", "L2.1")
            } else {
                locate(state, ViewKind.MOUNTING, "S1.2", "L1.1", "L2.1")
            }
            "M01-06" -> if (wiringPhase && !state.transfer) {
                locate(state, ViewKind.MOUNTING, "X1.1", "X1.2")
                locate(state, ViewKind.SCHEMATIC, "X1.1", "X1.2")
            }
        }
    }

    /**
     * Appends one item for a set of "component.pin" ids in one view. It is either a request to
     * restore a missing component or a find-contacts item whose done flag is true once no contacts
     * remain pending.
     */
    private fun MutableList<Item>.locate(
        state: WorkshopState,
        view: ViewKind,
        vararg endpointIds: String
    ) {
        // Splits each id at the first dot. Example: "S1.T2" becomes PinRef("S1", "T2"). An id with
        // no dot gives the whole string for both parts, because substringAfter returns the input
        // when the delimiter is absent.
        val endpoints = endpointIds.map { PinRef(it.substringBefore('.'), it.substringAfter('.')) }
        val location = DiagramContact(view, endpoints)
        val pending = location.remaining(state)
        // If any still-pending pin is absent from the document, only the first such pin is
        // reported and no lookup item is added. The item id carries the component, so two lookups
        // missing the same component give equal ids.
        val missing = pending.firstOrNull { !state.document.hasPin(it) }
        if (missing != null) {
            add(Item(
                "restore-${missing.componentId}",
                "Верните деталь ${missing.componentId}",
                "Для сравнения нужен её вывод ${missing.pinId}. Отмените удаление или верните деталь через «Элементы».",
                false,
                LessonPlanAction.EDIT_BOARD,
                "К элементам"
            ))
            return
        }
        // While contacts are pending they are the ones listed. Once none remain, all pins of the
        // location are named, so the done item still shows what was found.
        val contacts = (pending.ifEmpty { location.pins }).joinToString(". ") {
            LearnerLanguage.contactName(state.document, it)
        }
        // A wrong view takes priority: the title asks to open the required view before any contact
        // is mentioned.
        val title = when {
            view != state.view -> "Откройте «${location.viewName}»"
            pending.size == 1 -> "Найдите контакт"
            else -> "Найдите контакты"
        }
        val detail = if (pending.isEmpty()) {
            "В виде «${location.viewName}» найдены: $contacts."
        } else {
            "Коснитесь указанных контактов в виде «${location.viewName}». $contacts."
        }
        // The id includes the view name and every endpoint id, so the same contacts checked in two
        // views give two distinct items. lookup hands the DiagramContact on to LessonPlanStep.
        add(Item(
            "find-${view.name}-${endpointIds.joinToString("-")}",
            title,
            detail,
            pending.isEmpty(),
            LessonPlanAction.EDIT_BOARD,
            "Найти вывод",
            lookup = location
        ))
    }

    /**
     * Default plan. It runs in order: pre-wiring lookups, an optional preparation item, wiring
     * lookups, an optional parameter item, measurements not tied to operating scenarios, and then
     * either the traveller comparison (M04-07 practice) or the operating experiments.
     */
    private fun general(state: WorkshopState, lesson: LessonDefinition): List<Item> = buildList {
        addAll(diagramObservations(state, lesson, wiringPhase = false))
        val preparation = LessonPreparation.instruction(state)
        // Preparation is also checked on a fresh state built from the initial document. The
        // prepare item therefore stays in the list, marked done, after the learner has corrected
        // the wiring, instead of vanishing and shifting the plan.
        val initialPreparation = LessonPreparation.instruction(WorkshopState(lesson.initialDocument, lesson))
        if (initialPreparation != null || preparation != null) {
            val running = state.mode == SessionMode.Running
            add(Item(
                "prepare", "Подготовьте соединения",
                preparation ?: "Рабочие ветви соединены; можно продолжать опыт.",
                preparation == null,
                if (running) LessonPlanAction.POWER_OFF else LessonPlanAction.EDIT_BOARD,
                if (running) "Выключить питание" else "К соединениям"
            ))
        }
        addAll(diagramObservations(state, lesson, wiringPhase = true))
        val adjustmentItem = parameterAdjustment(state, lesson)
        if (adjustmentItem != null) add(adjustmentItem)
        // Pairs each expected measurement with its Item by position. measurements builds its list
        // by mapping the same pendingMeasurements(lesson, document, emptyList()) result, so the
        // two lists line up and zip drops nothing.
        val measurementPlan = LessonGuidance.pendingMeasurements(lesson, state.document, emptyList())
            .zip(measurements(state, lesson))
            .toMap()
        // Measurements required by operating scenarios are held back here and passed to
        // operatingExperiments. There they are inserted at the scenario step that asserts them.
        val requiredMeasurements = MeasurementEvidence.requirements(lesson.operatingScenarios()).toSet()
        measurementPlan.forEach { (required, item) ->
            if (required !in requiredMeasurements) {
                add(item)
                // In M06-04 a measurement expecting a blown fuse is followed straight away by the
                // meter-fuse recovery step. measurements itself skips its own fuse item for this
                // lesson.
                if (lesson.id == "M06-04" && required.assertion.expected == "FUSE_BLOWN") {
                    add(fuseRepair(state))
                }
            }
        }
        if (lesson.id == "M04-07" && !state.transfer) {
            addAll(travellerComparison(state, lesson))
        } else {
            addAll(operatingExperiments(state, lesson, measurementPlan))
        }
    }

    /**
     * Plan for the M04-07 practice. The learner runs the switch experiments once, swaps the
     * traveller wires, runs them again and compares the lamp behaviour with the stored baseline.
     */
    private fun travellerComparison(
        state: WorkshopState,
        lesson: LessonDefinition
    ): List<Item> = buildList {
        val baseline = state.travellerBaseline()
        val running = state.mode == SessionMode.Running
        // The wiring counts as modified once a baseline exists and the circuit revision has moved
        // on since it was recorded. Any edit qualifies, not only a traveller swap.
        val modified = baseline != null && baseline.revision != state.document.circuitRevision
        val polarity = state.workingTravellerPolarity()
        // polarityChanged holds when the lamp state at the working zero position differs from the
        // baseline's lampAtZero. This is what completes the final comparison.
        val polarityChanged = modified && polarity != null && polarity != baseline?.lampAtZero
        val ids = lesson.practiceControlIds()
        val experiments = switchExperiments(state, lesson, ids)
        // The first pass is marked done as soon as a baseline exists, even if its individual
        // positions were not all recorded. Ids get a before- prefix so they do not clash with the
        // second pass.
        addAll(experiments.map { it.copy(id = "before-${it.id}", done = baseline != null || it.done) })
        // Empty when no baseline exists. The trim on the swap text then removes the leading space
        // left by the template.
        val baseLamp = baseline?.let {
            "В первом опыте оба общих контакта C соединены с T1: лампа ${
                if (it.lampAtZero) "горела." else "не горела."
            }"
        }.orEmpty()
        add(Item(
            "swap-travellers",
            "Поменяйте местами переходные провода",
            when {
                // Without a baseline but with every position already seen, the lamp did not change
                // on some toggle, so the text points at the C and traveller connections instead of
                // asking for a swap.
                baseline == null && experiments.all { it.done } ->
                    "При одном из переключений свет лампы не изменился. Проверьте общие выводы C и оба переходных пути T1 и T2."
                else -> "$baseLamp Выключите питание и поменяйте местами концы проводов T1 и T2 на одном переключателе. Общие выводы C оставьте на месте."
            }.trim(),
            modified,
            if (running) LessonPlanAction.POWER_OFF else LessonPlanAction.EDIT_BOARD,
            if (running) "Выключить питание" else "К соединениям"
        ))
        // Second-pass positions count only after the wiring was modified. Positions seen before
        // the swap do not carry over.
        addAll(experiments.map {
            it.copy(id = "after-${it.id}", done = modified && it.done)
        })
        add(Item(
            "compare-travellers",
            "Сравните два способа соединения",
            if (baseline == null || !modified || polarityChanged) {
                "При одинаковых положениях клавиш лампа изменила состояние. В обеих разводках любая клавиша переключает свет."
            } else {
                "${baseLamp} В новой разводке при тех же клавишах свет должен измениться, а каждая клавиша по-прежнему должна управлять лампой. Проверьте оба переходных провода."
            },
            polarityChanged,
            if (running) LessonPlanAction.POWER_OFF else LessonPlanAction.EDIT_BOARD,
            if (running) "Выключить питание" else "К соединениям"
        ))
    }

    /**
     * Operating part of a plan: an optional probe-removal step, switch experiments for untimed
     * scenarios, then for each timed scenario a power item followed by its time, control and
     * reading items. readings supplies the measurement items held back by general, keyed by
     * requirement.
     */
    private fun operatingExperiments(
        state: WorkshopState,
        lesson: LessonDefinition,
        readings: Map<RequiredMeasurement, Item> = emptyMap()
    ): List<Item> = buildList {
        val tests = lesson.operatingScenarios()
        if (tests.isEmpty()) return@buildList
        // A meter still in OHM or CONTINUITY mode must have its probes removed before powering.
        // This item is never done, and it only disappears when no connected meter is in those
        // modes.
        state.connectedMeters.entries.firstOrNull {
            it.value.mode == MeterMode.OHM || it.value.mode == MeterMode.CONTINUITY
        }?.let { (slot, _) ->
            val running = state.mode == SessionMode.Running
            // The meter number is shown 1-based, and only when there are several meters or the
            // slot is not the active one. Example: slot 1 with two meters gives the suffix for
            // meter 2.
            val meterText = if (state.connectedMeters.size <= 1 && slot == state.activeMeterSlot) {
                ""
            } else {
                " на приборе ${slot + 1}"
            }
            add(Item(
                "remove-passive-probes",
                "Отсоедините щупы перед включением",
                if (running) {
                    "Выключите питание и снимите щупы, подключённые для проверки без напряжения."
                } else {
                    "Прежние измерения сохранены. Откройте мультиметр и нажмите «Убрать щупы»$meterText."
                },
                false,
                if (running) LessonPlanAction.POWER_OFF else LessonPlanAction.OPEN_METER,
                if (running) "Выключить питание" else "Открыть мультиметр"
            ))
        }
        // Scenarios with no ADVANCE_VIRTUAL_TIME step go to switchExperiments through a lesson
        // copy that holds only them.
        val phases = tests.filterNot { scenario -> scenario.steps.any { it.kind == StepKind.ADVANCE_VIRTUAL_TIME } }
        if (phases.isNotEmpty()) {
            addAll(
                switchExperiments(
                    state,
                    lesson.copy(functionalTests = phases),
                    lesson.practiceControlIds(),
                    readings
                )
            )
        }
        // Ids of this scenario's items are later prefixed with "timed-<scenarioIndex>-", so the
        // same source index in two scenarios still gives distinct ids.
        TimedEvidence.scenarios(lesson).forEachIndexed { scenarioIndex, scenario ->
            val timedObservations = TimedEvidence.progress(
                lesson,
                scenario,
                state.document.circuitRevision,
                state.events
            )
            val items = mutableListOf<Item>()
            // Requirements are consumed in the order of the scenario's ASSERT_MEASUREMENT steps.
            // The n-th such step gets the n-th requirement, and a requirement absent from readings
            // adds nothing.
            val requirements = MeasurementEvidence.requirements(listOf(scenario)).iterator()
            val observationBySource = timedObservations.associateBy { it.sourceIndex }
            // Observations not bound to a scenario step come first.
            items += timedObservations.takeWhile { it.sourceIndex < 0 }.map { timedItem(state, it) }
            for ((index, step) in scenario.steps.withIndex()) {
                val observation = observationBySource[index]
                if (observation != null) {
                    // observedDevices names the targets of the consecutive ASSERT_DEVICE_STATE
                    // steps right after the observed step, so the time prompt can say which
                    // devices to check.
                    val observedDevices = scenario.steps
                        .drop(index + 1)
                        .takeWhile { it.kind == StepKind.ASSERT_DEVICE_STATE }
                        .map { LearnerLanguage.componentName(state.document, it.target, true) }
                    items += timedItem(state, observation, observedDevices)
                }
                if (step.kind == StepKind.ASSERT_MEASUREMENT && requirements.hasNext()) {
                    readings[requirements.next()]?.let { items += it }
                }
            }
            // The power item of a timed scenario counts as done while running, and also when all
            // its items are already done, so a finished scenario does not reopen after power off.
            val scenarioDone = state.mode == SessionMode.Running || items.all { it.done }
            add(power(state).copy(id = "timed-$scenarioIndex-power", done = scenarioDone))
            items.forEach { add(it.copy(id = "timed-$scenarioIndex-${it.id}")) }
        }
    }

    private fun operatingValues(tests: List<TestScenario>, ids: List<String>): Set<OperatingReading> =
        OperatingReadingEvidence.requirements(tests, ids)

    /**
     * Returns, for the current powered and solved state, a map from reading target to its event
     * key for every operating reading that may count as seen now. Returns an empty map for
     * introductory M01 lessons and in every other case the guard lines below cover.
     */
    fun operatingReadingEvents(state: WorkshopState): Map<String, String> {
        val lesson = state.lesson ?: return emptyMap()
        // && binds tighter than ||, so this returns early when not running, or when a diagnosis
        // lesson is not yet repaired.
        if (state.mode != SessionMode.Running || lesson.mode == "DIAGNOSIS" && !state.repaired) return emptyMap()
        if (lesson.moduleId == "M01" && lesson.mode != "TRANSFER") return emptyMap()
        val result = state.result as? SimulationResult.Solved ?: return emptyMap()
        val ids = lesson.practiceControlIds()
        val mask = result.state.controls.controlMask(ids)
        val seen = state.poweredControlRuns()
        // Example for the first filter: expected positions [0, 1, 3] pass if some powered run
        // begins [0, 1, 3, ...], such as [0, 1, 3, 2], but not with run [1, 3]. Single-position
        // readings skip this check.
        return operatingValues(lesson.operatingScenarios(), ids)
            // Multi-step readings count only after a powered run went through their positions.
            .filter { expected ->
                expected.positions.size == 1 || seen.any { run ->
                    run.size >= expected.positions.size &&
                        run.take(expected.positions.size) == expected.positions
                }
            }
            .filter { expected ->
                !expected.ordered || seen.lastOrNull() == expected.positions
            }
            .filter { expected ->
                expected.mask == mask &&
                    expected.target in result.branchCurrents &&
                    (expected.kind != StepKind.ASSERT_POWER || expected.target in result.power)
            }
            .associate { it.target to it.eventKey(state.document.circuitRevision) }
    }

    /**
     * Builds the item for the operating readings at one control position, or returns null when no
     * reading uses targetMask. The returned item may instead ask to set up a position, restart a
     * series or power on, depending on what has already been seen.
     */
    private fun readValues(
        state: WorkshopState,
        ids: List<String>,
        values: Collection<OperatingReading>,
        targetMask: Int,
        id: String
    ): Item? {
        val valuesAtPosition = values.filter { it.mask == targetMask }
        if (valuesAtPosition.isEmpty()) return null
        val targets = valuesAtPosition.map { it.target }.distinct()
        val revision = state.document.circuitRevision
        // Done only when every reading at this position has its event for the current revision.
        // This matches the keys produced by operatingReadingEvents.
        val seen = valuesAtPosition.all { it.eventKey(revision) in state.events }
        val power = valuesAtPosition.any { it.kind == StepKind.ASSERT_POWER }
        val branchCurrent = valuesAtPosition.any { it.kind == StepKind.ASSERT_BRANCH_CURRENT }
        val title = when {
            power && branchCurrent -> "Посмотрите ток и мощность"
            power -> "Посмотрите рабочую мощность"
            else -> "Посмотрите ток в цепи"
        }
        val current = state.runtime.controls.controlMask(ids)
        // The first ordered reading decides the sequence of positions that must be entered in one
        // powered run before this reading counts.
        val entered = valuesAtPosition.firstOrNull { it.ordered }?.positions
        if (!seen && entered != null) {
            // While powered off, the controls must first be put into the sequence's first
            // position.
            if (state.mode != SessionMode.Running && current != entered.first()) {
                return switchPosition(
                    state,
                    ids,
                    current,
                    entered.first(),
                    id,
                    "Установите исходное положение для наблюдения",
                    done = false
                )
            }
            if (state.mode == SessionMode.Running) {
                // If the last powered run is a proper prefix of the sequence, the next missing
                // position is requested. Example: entered [0, 2, 3] and run [0, 2] ask for
                // position 3. An empty or diverging run falls through to the power-off item.
                val run = state.poweredControlRuns().lastOrNull().orEmpty()
                if (run != entered) {
                    if (run.isNotEmpty() && run.size < entered.size && run == entered.take(run.size)) {
                        return switchPosition(
                            state,
                            ids,
                            current,
                            entered[run.size],
                            id,
                            "Подготовьте положение для наблюдения",
                            done = false
                        )
                    }
                    return Item(
                        id,
                        "Повторите наблюдение с начала серии",
                        "Это показание ещё не просмотрено на нужном шаге. Выключите питание, затем повторите переключения по плану.",
                        false,
                        LessonPlanAction.POWER_OFF,
                        "Выключить питание"
                    )
                }
            }
        }
        // Powered off with nothing in an ordered sequence: the item becomes a power step carrying
        // the reading title.
        if (!seen && state.mode != SessionMode.Running) {
            return power(state).copy(id = id, title = title)
        }
        // Powered at a different position: the item asks to switch one control toward targetMask.
        if (!seen && current != targetMask) {
            return switchPosition(state, ids, current, targetMask, id, title, done = false)
        }
        val quantity = when {
            power -> "Мощность показана в ваттах, ток — в амперах."
            else -> "Ток показан в амперах."
        }
        return Item(
            id,
            title,
            "Откройте «Показания» и найдите ${targets.joinToString { LearnerLanguage.componentName(state.document, it) }}. $quantity",
            seen,
            LessonPlanAction.OPEN_TASK,
            "Показания"
        )
    }

    /**
     * Builds power, position and reading items for the lesson's control experiments. ids lists the
     * controls. With no controls it checks one reading at mask 0. If any step sets a control by
     * hand, each scenario becomes a scripted series. Otherwise it walks a set of positions without
     * order.
     */
    private fun switchExperiments(
        state: WorkshopState,
        lesson: LessonDefinition,
        ids: List<String>,
        readings: Map<RequiredMeasurement, Item> = emptyMap()
    ): List<Item> = buildList {
        val requiredValues = operatingValues(lesson.functionalTests, ids)
        if (ids.isEmpty()) {
            val reading = readValues(state, ids, requiredValues, 0, "working-readings")
            // Without controls, the power item is done while running or once the reading was seen,
            // and the reading item, if any, follows it.
            add(power(state).copy(done = state.mode == SessionMode.Running || reading?.done == true))
            reading?.let { add(it) }
            return@buildList
        }
        val seen = state.poweredControlRuns()
        // history merges the positions of all powered runs. The unordered walk below only asks
        // whether each position was ever reached.
        val history = seen.flatten().toSet()
        val current = state.runtime.controls.controlMask(ids)
        val running = state.mode == SessionMode.Running
        if (lesson.functionalTests.any { scenario -> scenario.steps.any { it.manualControlValue() != null } }) {
            lesson.functionalTests.forEachIndexed { index, scenario ->
                val prefix = "series-$index"
                val values = operatingValues(listOf(scenario), ids)
                val requirements = MeasurementEvidence.requirements(listOf(scenario)).iterator()
                val observations = mutableMapOf<Int, MutableList<Item>>()
                val observedPositions = mutableSetOf<Int>()
                // Replays the scenario to list the masks it passes through, recording only
                // changes. Example: ids [S1, S2] with initial mask 0; a step setting S2 true gives
                // mask 2 and positions [0, 2], and repeating that step adds nothing.
                var mask = scenario.initialControls.controlMask(ids)
                val positions = mutableListOf(mask)
                scenario.steps.forEach { step ->
                    step.manualControlValue()?.let { value ->
                        val bit = 1 shl ids.indexOf(step.target)
                        mask = if (value) mask or bit else mask and bit.inv()
                        if (positions.last() != mask) positions += mask
                    }
                    val position = positions.lastIndex
                    // Only the first current or power assertion at each position adds a reading
                    // item. observedPositions.add returns false for later ones.
                    if (
                        (step.kind == StepKind.ASSERT_BRANCH_CURRENT || step.kind == StepKind.ASSERT_POWER) &&
                        observedPositions.add(position)
                    ) {
                        // Readings whose recorded positions list has length position + 1 belong to
                        // the point reached after that many changes.
                        val matching = values.filter { it.positions.size == position + 1 }
                        readValues(state, ids, matching, mask, "$prefix-$position-readings")
                            ?.let { observations.getOrPut(position) { mutableListOf() } += it }
                    }
                    if (step.kind == StepKind.ASSERT_MEASUREMENT && requirements.hasNext()) {
                        readings[requirements.next()]?.let { observations.getOrPut(position) { mutableListOf() } += it }
                    }
                }
                // The series is done once any powered run starts with the full position list.
                val seriesDone = seen.any { run ->
                    run.size >= positions.size && run.subList(0, positions.size) == positions
                }
                val lastSeen = if (running) seen.lastOrNull().orEmpty() else emptyList()
                // Counts how much of the series the last powered run has matched, and only while
                // running. Example: positions [0, 2, 3] with last run [0, 2] give 2, and run [0,
                // 1] gives 1.
                val matchedPositionCount = positions.indices.takeWhile { position -> lastSeen.getOrNull(position) == positions[position] }.size
                // A run that went past its matched prefix is off-script. Example: [0, 1] against
                // [0, 2, 3] has size 2 > 1, so the series must be restarted from power off.
                val mustRestart = !seriesDone && running && lastSeen.size > matchedPositionCount
                val start = positions.first()
                val startItem = if (mustRestart) {
                    Item(
                        "$prefix-start",
                        "Начните серию с исходного положения",
                        "Выключите питание. Эта последовательность начинается с обесточенной схемы и исходных положений управления.",
                        false,
                        LessonPlanAction.POWER_OFF,
                        "Выключить питание"
                    )
                } else if (running || current == start) {
                    power(state).copy(id = "$prefix-start", title = "Начните опыт", detail = scenario.title)
                } else {
                    switchPosition(state, ids, current, start, "$prefix-start", "Установите исходное положение", done = false)
                }
                // The start item is done when the series is done, or when no restart is needed and
                // at least the first position matched.
                add(startItem.copy(done = seriesDone || (!mustRestart && matchedPositionCount > 0)))
                addAll(observations[0].orEmpty())
                (1 until positions.size).forEach { step ->
                    val done = seriesDone || step < matchedPositionCount
                    add(switchPosition(state, ids, current, positions[step], "$prefix-$step", "Переключение $step из ${positions.lastIndex}", done))
                    addAll(observations[step].orEmpty())
                }
            }
            return@buildList
        }
        // Without a scripted series, walk all combinations in Gray code order.
        val positions = if (lesson.behaviorRule == "EACH_CONTROL_TOGGLES" || lesson.functionalTests.map {
                it.initialControls.controlMask(ids)
            }.toSet().size == 1 shl ids.size) {
            (0 until (1 shl ids.size)).map { it xor (it shr 1) }
        } else {
            lesson.functionalTests.map { it.initialControls.controlMask(ids) }.distinct()
        }
        // Power is done while running or once every position appears in some run. Each position
        // item is done if that mask was ever reached while powered.
        add(power(state).copy(done = running || history.containsAll(positions)))
        positions.forEachIndexed { step, target ->
            add(switchPosition(state, ids, current, target, "combination-$target", "Положение ${step + 1} из ${positions.size}", target in history))
            readValues(state, ids, requiredValues, target, "combination-$target-readings")
                ?.let { add(it) }
        }
    }

    /**
     * Builds one item that moves the controls toward target. Only one control is named at a time,
     * the lowest-index one that differs. The plan is rebuilt after each change, so the next
     * differing control is named then.
     */
    private fun switchPosition(
        state: WorkshopState,
        ids: List<String>,
        current: Int,
        target: Int,
        id: String,
        title: String,
        done: Boolean
    ): Item {
        // A done position lists the full control state decoded from target. Its action label is
        // empty, since there is nothing left to press.
        if (done) {
            val controls = ids.mapIndexed { index, controlId ->
                controlId to (target and (1 shl index) != 0)
            }.toMap()
            return Item(id, title, LearnerLanguage.controlStates(state.document, controls), true, LessonPlanAction.TOGGLE_CONTROL, "")
        }
        // Parsed as ((current xor target) and (1 shl index)) != 0. Example: current 1 and target 2
        // differ in bits 0 and 1, so control ids[0] is named. When nothing differs, the item asks
        // to look at the readings instead.
        val step = ids.indices.firstOrNull { index -> current xor target and (1 shl index) != 0 }
            ?: return Item(id, title, "Посмотрите, как работает схема в этом положении.", false, LessonPlanAction.OPEN_TASK, "Показания")
        val controlId = ids[step]
        val wanted = target and (1 shl step) != 0
        val component = state.document.component(controlId)
            ?: return Item(id, title, "Верните на схему деталь $controlId, чтобы проверить это положение.", false, LessonPlanAction.EDIT_BOARD, "К соединениям")
        // The action text comes from controlCopy with the state opposite to the wanted one, the
        // same convention used by control and timedItem.
        val action = controlCopy(component, !wanted).action
        val name = LearnerLanguage.componentName(state.document, controlId, true)
        return Item(
            id,
            title,
            "На схеме: $action — $name.",
            false,
            LessonPlanAction.TOGGLE_CONTROL,
            "$action · $controlId",
            controlId,
            wanted
        )
    }

    /**
     * Turns one timed observation into an item. An interrupted, overshot or out-of-order
     * observation gives a power-off restart item. A time step gives an advance-time item. Any
     * other step must set a control by hand.
     */
    private fun timedItem(
        state: WorkshopState,
        observation: TimedObservation,
        observedDevices: List<String> = emptyList()
    ): Item {
        val step = observation.step
        val id = "operation-${observation.sourceIndex}"
        val done = observation.status == TimedStatus.DONE
        val invalidation = when (observation.status) {
            TimedStatus.INTERRUPTED ->
                "Выдержка прервана" to "Во время выдержки изменилось положение переключателя."
            TimedStatus.OVERSHOT ->
                "Момент наблюдения пропущен" to "Учебное время продвинуто дальше нужного момента."
            TimedStatus.WRONG_ORDER ->
                "Порядок действий изменился" to "Действия выполнены в другом порядке."
            else -> null
        }
        if (invalidation != null) {
            return Item(
                id,
                invalidation.first,
                "${invalidation.second} Выключите питание и включите его снова, чтобы повторить серию на этой схеме.",
                false,
                LessonPlanAction.POWER_OFF,
                "Выключить питание"
            )
        }
        if (step.kind == StepKind.ADVANCE_VIRTUAL_TIME) {
            // A finished step shows its full duration, and an unfinished one the seconds still
            // left. That value is also passed on as the item's seconds.
            val seconds = if (done) step.seconds else observation.remainingSeconds
            val formatted = AssessmentLanguage.number(seconds)
            val running = state.mode == SessionMode.Running
            val devicesInstruction = observedDevices
                .takeIf { it.isNotEmpty() }
                ?.joinToString(prefix = "Проверьте состояние: ", postfix = ".") ?: "Посмотрите на состояние деталей."
            return Item(
                id,
                "Проследите изменение во времени",
                "Задайте шаг $formatted с в управлении временем и продвиньте время. $devicesInstruction",
                done,
                if (running) LessonPlanAction.ADVANCE_TIME else LessonPlanAction.POWER_ON,
                if (running) "Управление временем" else "Включить питание",
                seconds = seconds
            )
        }
        // requireNotNull throws if a timed observation points at a step that is neither a time
        // advance nor a manual control change.
        val value = requireNotNull(step.manualControlValue())
        val actual = LearnerLanguage.controlStates(state.document, observation.controls)
        val component = state.document.component(step.target)
        val action = component?.let { controlCopy(it, !value).action } ?: "Изменить ${step.target}"
        val componentName = component?.let { LearnerLanguage.componentName(state.document, it.id) } ?: step.target
        // Reuses control for the action and label, but replaces its id and done flag with the
        // observation's, so completion follows the timed status and not observedPoweredControl.
        return control(
            state,
            step.target,
            value,
            "Измените состояние управления",
            "На схеме: $action — $componentName. Нужно получить состояние: $actual."
        ).copy(id = id, done = done)
    }

    /**
     * Diagnosis plan: investigate the faulty circuit, choose a hypothesis, repair, then the
     * operating experiments with no held-back readings.
     */
    private fun diagnosis(state: WorkshopState, lesson: LessonDefinition): List<Item> = buildList {
        // Observations are checked against the repair revision. A learner who repaired before
        // measuring is sent to restart, because the faulty state can no longer be measured.
        val hasDiagnosticObservations =
            LessonGuidance.hasDiagnosticObservations(lesson, state.document, state.measurements, state.repairRevision)
        add(Item(
            "diagnose",
            "Исследуйте неисправную цепь",
            when {
                state.repaired && !hasDiagnosticObservations ->
                    "До ремонта не сохранены диагностические замеры. Начните опыт заново и исследуйте неисправную цепь."
                // Transfers and M08-07 and M08-08 show the lesson prompt. Other lessons use the
                // next step from Diagnosis.progress, based only on measurements still current for
                // the document.
                state.transfer || lesson.id in setOf("M08-07", "M08-08") -> lesson.learnerPrompt
                else -> Diagnosis.progress(lesson, state.measurements.filter { it.isCurrent(state.document) }).next.let { next ->
                    if (next == null) {
                        "Наблюдения записаны. Сопоставьте их с причиной неисправности."
                    } else {
                        LessonGuidance.diagnosticInstruction(state, next)
                    }
                }
            },
            hasDiagnosticObservations,
            if (state.repaired && !hasDiagnosticObservations) LessonPlanAction.RESTART else LessonPlanAction.OPEN_METER,
            if (state.repaired && !hasDiagnosticObservations) "Начать опыт заново" else "Снять измерения"
        ))
        add(Item(
            "hypothesis", "Выберите возможную причину",
            "Выберите причину, которую подтверждают ваши измерения. Её правильность проверим в конце.",
            state.hypothesis.isNotBlank(), LessonPlanAction.CHOOSE_HYPOTHESIS, "Выбрать причину"
        ))
        // The action goes from power off, to repairing the selected element, to selecting one, in
        // that order.
        add(Item(
            "repair", "Исправьте неисправность",
            "При выключенном питании выделите подозрительную деталь или провод, затем выполните исправление.",
            state.repaired,
            if (state.mode == SessionMode.Running) LessonPlanAction.POWER_OFF else if (state.selected != null) LessonPlanAction.REPAIR else LessonPlanAction.EDIT_BOARD,
            if (state.mode == SessionMode.Running) "Выключить питание" else if (state.selected != null) "Исправить выбранное" else "Выбрать деталь"
        ))
        addAll(operatingExperiments(state, lesson))
    }

    /**
     * Item for the M06-04 meter-fuse recovery. Its text follows the recovery record: not yet
     * warned, replaced, tripped while running, waiting for replacement or confirmation on a known
     * slot, or not confirmed in this attempt. It is done only when the record says replaced.
     */
    private fun fuseRepair(state: WorkshopState): Item {
        val recovery = LessonGuidance.fuseRecovery(state)
        val slot = recovery?.let { LessonGuidance.meterSlot(state, it.meterId) }
        val running = state.mode == SessionMode.Running
        val tripped = recovery != null && recovery.meterId in state.runtime.tripped
        val detail = when {
            recovery == null ->
                "Сначала сохраните предупреждение прибора. После него выключите питание и замените предохранитель."
            recovery.replaced ->
                "Токовый вход этого прибора восстановлен."
            running && tripped ->
                "Предохранитель сработал. Выключите питание стенда для замены."
            // Reached only when recovery is not null and not replaced, with a known slot and
            // either a trip or a pending normal-reading check. A trip asks for fuse replacement.
            // Otherwise the text asks to record a current with that meter.
            slot != null && (tripped || recovery.normalRequired) -> if (!tripped) {
                "Подтвердите восстановление прибора ${slot + 1}: запишите им ток через подготовленный разрыв."
            } else {
                "Откройте мультиметр и замените предохранитель прибора ${slot + 1}. " +
                    "Перед следующим включением снимите щупы с места ошибочного подключения."
            }
            else ->
                "Замена в этой попытке не подтверждена. Повторите ошибочное подключение только на виртуальном стенде, сохраните предупреждение и замените предохранитель."
        }
        val shouldTurnOffFirst = running && tripped
        return Item(
            "reset-meter-fuse-1",
            "Восстановите токовый вход мультиметра",
            detail,
            done = recovery?.replaced == true,
            if (shouldTurnOffFirst) LessonPlanAction.POWER_OFF else LessonPlanAction.OPEN_METER,
            if (shouldTurnOffFirst) "Выключить питание" else "Открыть мультиметр"
        )
    }

    /**
     * Builds one item per expected measurement, in lesson order, comparing the full list with the
     * ones still pending. The first pending item may become a restart, fuse-replacement or
     * hold-time step instead of a plain measurement.
     */
    private fun measurements(state: WorkshopState, lesson: LessonDefinition): List<Item> {
        val expected = LessonGuidance.pendingMeasurements(lesson, state.document, emptyList())
        val currentPending = LessonGuidance.pendingMeasurements(lesson, state.document, state.measurements)
        val faultStep = LessonGuidance.protectionExperimentStep(state, currentPending)
        val restartRequired = faultStep == ProtectionExperimentStep.RESTART
        return expected.mapIndexed { index, required ->
            val pending = required in currentPending
            // Only the first pending measurement becomes a restart prompt, and only when the
            // protection experiment says RESTART.
            val priorRestartAction = pending && restartRequired && required == currentPending.firstOrNull()
            // A tripped meter fuse replaces the first pending measurement with a replacement step,
            // except in M06-04, where general adds fuseRepair after the blown-fuse measurement
            // instead.
            if (lesson.id != "M06-04" && !priorRestartAction &&
                required == currentPending.firstOrNull() && LessonGuidance.needsMeterFuseReplacement(state, required)
            ) {
                val running = state.mode == SessionMode.Running
                return@mapIndexed Item(
                    "reset-meter-fuse-$index",
                    "Восстановите токовый вход мультиметра",
                    if (running) {
                        "Предохранитель прибора сработал. Выключите питание, чтобы его заменить."
                    } else {
                        "Откройте мультиметр и нажмите «Заменить предохранитель». Затем подготовьте щупы для следующего замера."
                    },
                    false,
                    if (running) LessonPlanAction.POWER_OFF else LessonPlanAction.OPEN_METER,
                    if (running) "Выключить питание" else "Открыть мультиметр"
                )
            }
            // Finds the first control whose runtime state differs from what the measurement needs.
            // A control with no runtime entry counts as false. The item then targets that control
            // and value.
            val difference = required.controls.toList().firstOrNull { (id, value) ->
                (state.runtime.controls[id] == true) != value
            }
            val controlId = difference?.first
            val control = controlId?.let { state.document.component(it) }
            val waitBeforeReading = LessonGuidance.measurementWaitSeconds(state, required)
            // When the controls already match but the required hold time has not elapsed, the item
            // asks to advance time by the remaining seconds. The 1e-9 bound ignores rounding
            // leftovers.
            if (
                pending && !priorRestartAction && difference == null &&
                required.minimumHoldSeconds > 0.0 && waitBeforeReading > 1e-9
            ) {
                val running = state.mode == SessionMode.Running
                return@mapIndexed Item(
                    "measurement-$index",
                    "Выдержите выбранный режим перед замером",
                    "Оставьте эти положения управления. Продвиньте время ещё на " +
                        "${AssessmentLanguage.number(waitBeforeReading)} с, затем сохраните замер.",
                    false,
                    if (running) LessonPlanAction.ADVANCE_TIME else LessonPlanAction.POWER_ON,
                    if (running) "Управление временем" else "Включить питание",
                    seconds = waitBeforeReading
                )
            }
            val controlKind = if (control != null &&
                ComponentCatalog.get(control.typeId)?.electricalModel in workshopMomentaryModels
            ) {
                " В учебном стенде первое касание удерживает кнопку, второе отпускает."
            } else {
                ""
            }
            // Done is simply not pending. The detail chooses a restart, a control instruction or
            // the plain measurement instruction, in that order.
            Item(
                "measurement-$index",
                measurementTitle(required, index, expected.size),
                when {
                    priorRestartAction -> "Защита уже сработала, а первый замер до отключения не сохранён. Повторите опыт с начала."
                    control != null -> "На схеме: ${controlCopy(control, state.runtime.controls[control.id] == true).action} — " +
                        "${LearnerLanguage.componentName(state.document, control.id)}.$controlKind " +
                        "Затем вернитесь к мультиметру и снимите замер."
                    else -> LessonGuidance.measurementInstruction(state.document, required)
                },
                !pending,
                if (priorRestartAction) LessonPlanAction.RESTART else LessonPlanAction.OPEN_METER,
                if (priorRestartAction) "Начать опыт заново" else "Открыть мультиметр",
                control?.id, difference?.second
            )
        }
    }

    /**
     * Titles are numbered only when more than one measurement is expected. Example: index 1 of 3
     * gives "2/3 · " plus the action. A blown-fuse check always uses its own title.
     */
    private fun measurementTitle(required: RequiredMeasurement, index: Int, total: Int): String {
        if (required.assertion.expected == "FUSE_BLOWN") return "Проверьте ошибку подключения на стенде"
        val action = when (required.mode) {
            MeterMode.CONTINUITY -> "Выполните прозвонку"
            MeterMode.OHM -> "Измерьте сопротивление"
            MeterMode.A -> "Измерьте ток"
            MeterMode.V_DC, MeterMode.V_AC -> "Измерьте напряжение"
        }
        return if (total > 1) "${index + 1}/$total · $action" else action
    }

    /**
     * The shared power item is done whenever the session is running. Callers copy it to change its
     * id, title, detail or done flag.
     */
    private fun power(state: WorkshopState): Item {
        val lesson = state.lesson
        return Item(
            "power",
            "Включите питание и посмотрите на цепь",
            when (lesson?.id) {
                "M01-01" -> "Два провода готовы. Включите питание — лампа должна загореться."
                else -> "Включите питание и проверьте работу собранной цепи."
            },
            state.mode == SessionMode.Running,
            LessonPlanAction.POWER_ON,
            "Включить питание"
        )
    }

    /**
     * Builds an item that sets a control to value while powered. When powered off it offers to
     * switch power on instead, but still carries the control id and value.
     */
    private fun control(
        state: WorkshopState,
        id: String,
        value: Boolean,
        title: String,
        detail: String,
        afterOn: Boolean = false
    ): Item {
        val running = state.mode == SessionMode.Running
        val component = state.document.component(id)
        val action = component?.let { controlCopy(it, !value).action } ?: "Изменить $id"
        return Item(
            "control-$id-$value", title, detail, done = state.observedPoweredControl(id, value, afterOn),
            if (running) LessonPlanAction.TOGGLE_CONTROL else LessonPlanAction.POWER_ON,
            if (running) "$action · ${component?.label ?: id}" else "Включить питание",
            id, value
        )
    }

    /**
     * Done only when the session shows the lesson result and a report with passed = true exists.
     */
    private fun finalCheck(state: WorkshopState) = Item(
        "check",
        "Проверьте результат задания",
        "Нажмите «Проверить задание», чтобы узнать результат и разобрать работу схемы.",
        state.mode == SessionMode.LessonResult && state.report?.passed == true,
        LessonPlanAction.CHECK,
        "Проверить задание"
    )

    /**
     * Internal step record, the same fields as LessonPlanStep without status. forState adds the
     * status from the item's position.
     */
    private data class Item(
        val id: String,
        val title: String,
        val detail: String,
        val done: Boolean,
        val action: LessonPlanAction,
        val label: String,
        val target: String? = null,
        val controlValue: Boolean? = null,
        val seconds: Double? = null,
        val lookup: DiagramContact? = null,
    )
}
