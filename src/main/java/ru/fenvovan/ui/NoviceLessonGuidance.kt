/*
 * Works out the next hint and the readiness flags for module M01 lessons, plus the lesson
 * conclusions and observation titles. Every decision rests on a ContactNodes graph rebuilt from
 * the CircuitDocument. Wires and the internal links of terminals and busbars join pins in that
 * graph, and switch contacts can be joined as well. nextStep runs ordered checks: missing parts,
 * then shorts and bypasses, then per-lesson tasks. It returns the first hint whose condition
 * holds. TRANSFER lessons defer to LessonPreparation and LessonGuidance, and M01-07 tracks its
 * baseline current through events that start with BYPASS_READING.
 */
package ru.fenvovan.ui

import ru.fenvovan.content.LessonDefinition
import ru.fenvovan.domain.CircuitDocument
import ru.fenvovan.domain.ComponentCatalog
import ru.fenvovan.domain.ElectricalModel
import ru.fenvovan.domain.PinRef
import ru.fenvovan.domain.ViewKind
import ru.fenvovan.domain.Wire
import ru.fenvovan.presentation.LessonGuidance
import ru.fenvovan.presentation.SessionMode
import ru.fenvovan.presentation.WorkshopState
import ru.fenvovan.presentation.observedPoweredControl
import ru.fenvovan.simulation.SimulationResult

object NoviceLessonGuidance {
    /**
     * Event marker. Either the bare marker or "marker:value" counts as the baseline current having
     * been seen.
     */
    const val BYPASS_READING = "bypass-current-shown"

    /**
     * Returns null when there is no lesson, the module is not M01, or the lesson id has no branch.
     * Each check assumes the earlier ones passed, so reordering them changes which hint wins.
     */
    fun nextStep(state: WorkshopState): String? {
        val lesson = state.lesson
        if (lesson == null || lesson.moduleId != "M01") return null
        if (lesson.mode == "TRANSFER") {
            // A pending preparation instruction takes priority over measurement hints in TRANSFER
            // mode.
            LessonPreparation.instruction(state)?.let { return it }
            val pending =
                LessonGuidance.pendingMeasurements(lesson, state.document, state.measurements)
            return if (pending.isNotEmpty()) {
                "Откройте «Прибор»: выполните и сохраните замеры, указанные в условии новой задачи."
            } else {
                "Проверьте все режимы из условия новой задачи. Затем нажмите «Проверить»."
            }
        }

        val document = state.document
        // Every pin check below names V1 and L1. Without them connected() would just return false
        // and the later hints would mislead.
        if (document.component("V1") == null || document.component("L1") == null) {
            return "На схеме нужны источник и лампа. Верните удалённую деталь кнопкой отмены."
        }
        if (lesson.id in setOf("M01-02", "M01-03", "M01-08") && document.component("S1") == null) {
            return "Для этого опыта нужен выключатель. Верните его кнопкой отмены."
        }
        if (lesson.id == "M01-06" && document.component("X1") == null) {
            return "Путь должен проходить через клеммник. Верните его кнопкой отмены."
        }

        // closed leaves switch contacts unjoined, and effective joins them whatever the switch
        // position. A lamp path in effective but not in closed means a switch sits in series with
        // the lamp.
        val closed = ContactNodes(document)
        val effective = ContactNodes(document, includeSwitches = true)
        // Only Running counts as powered here, so Checking and other modes get the unpowered
        // wording.
        val powered = state.mode == SessionMode.Running
        val missing = LessonGuidance.pendingMeasurements(lesson, document, state.measurements)
        val one = PinRef("L1", "1")
        val two = PinRef("L1", "2")
        val positive = PinRef("V1", "+")
        val negative = PinRef("V1", "-")

        // In M01-07 the baseline current must be seen before any other step, so the bypass wire
        // has to be present and the power on first.
        if (lesson.id == "M01-07" && !sawBypassCurrent(state)) {
            val bypass = bypassWireId(state)
            if (bypass == null) {
                // With the bypass wire gone and power on, the user must switch off before
                // rewiring. With power off, the undo hint is added only when undo is available.
                return if (powered) {
                    "Сначала выключите питание учебного стенда. Для сравнения нужен ток источника до удаления обхода."
                } else {
                    "На учебном стенде верните провод между выводами 1 и 2 лампы L1, чтобы увидеть исходный ток." +
                        if (state.canUndo) {
                            " Если вы только что удалили этот провод, можно отменить удаление."
                        } else {
                            ""
                        }
                }
            }
            // The bypass wire is present but the reading is not yet seen. The wording depends on
            // power and on whether something is selected.
            return if (!powered) {
                "Включите питание учебного стенда. Откройте «Показания» и посмотрите ток источника, пока лампу обходит провод."
            } else if (state.selected == null) {
                "Откройте «Показания» и посмотрите ток источника до удаления провода."
            } else {
                "Снимите выделение и откройте «Показания», чтобы увидеть ток источника до удаления провода."
            }
        }

        // The lamp pins are joined outside any switch, so the lamp is bypassed. This check is
        // reached in M01-07 only after the baseline was seen.
        if (closed.connected(one, two)) {
            if (lesson.id == "M01-07" && powered) {
                return "Вы увидели ток до удаления обхода. Выключите питание, затем нажмите провод в обход лампы и «Удалить»."
            }
            if (powered) return "Откройте «Показания» и посмотрите ток источника. Затем выключите питание и удалите провод в обход лампы."
            val bypass = bypassWire(document, lesson.id)
            // The delete hint is shown only when the selected id equals a direct wire between the
            // lamp pins; bypassWire returns such a wire only for M01-02 and M01-07.
            if (bypass != null && bypass.id == state.selected) return "Выбран провод в обход лампы. Нажмите «Удалить»."
            return "Нажмите провод между выводами лампы, затем «Удалить». Он создаёт обход лампы."
        }
        if (closed.connected(positive, negative)) {
            if (powered) {
                return "«+» и «−» соединены в обход лампы. Выключите питание и удалите лишний провод."
            }
            return "«+» и «−» соединены в обход лампы. Удалите лишний провод."
        }

        if (lesson.id == "M01-01") {
            val lampConnection = firstLampConnection(state)
            val expected = lampConnection?.let {
                // expected is the other end of the suggested pair when the pin currently being
                // connected is one of its ends. Otherwise it is null.
                if (state.connecting == it.first) it.second else if (state.connecting == it.second) it.first else null
            }
            // A connection is still needed, but wiring is blocked while powered.
            if (lampConnection != null && powered) {
                return "Выключите питание, чтобы продолжить соединение источника и лампы."
            }
            expected?.let { return "Теперь нажмите ${shortContact(it)}. Провод появится между двумя контактами." }
            // Neither lamp pin reaches either source pole yet, so no wire exists. The hint names
            // the default first pair, V1.+ to L1.1.
            if (lampConnection != null && listOf(one, two).none {
                    closed.connected(it, positive) || closed.connected(it, negative)
                }) {
                return "Нажмите «+» источника, затем вывод 1 лампы. Это будет первый провод."
            }
            lampConnection?.let {
                return "Первый провод готов. Соедините ${shortContact(it.first)} с ${shortContact(it.second)}."
            }
            // Here firstLampConnection is null. V1 and L1 exist and shorts were excluded above, so
            // the lamp path is complete.
            return if (!powered) {
                "Два провода готовы. Включите питание: лампа должна загореться."
            } else {
                "Питание включено. Нажмите «Проверить»."
            }
        }

        if (lesson.id == "M01-02") {
            // A wire across the switch makes it useless, so removing it comes before any
            // measurement.
            if (closed.connected(PinRef("S1", "1"), PinRef("S1", "2"))) {
                if (powered) return "Выключите питание. Нажмите провод между выводами выключателя, затем «Удалить»."
                val bypass = bypassWire(document, lesson.id)
                if (bypass != null && bypass.id == state.selected) return "Выбран провод между выводами выключателя. Нажмите «Удалить»."
                return "Нажмите провод между двумя выводами выключателя, затем «Удалить»."
            }
            // This uses effective, so a path that runs through the switch counts even while the
            // switch is open.
            if (!lampHasPath(effective)) {
                return if (!powered) {
                    "Проверьте остальные провода: путь должен проходить через лампу и выключатель."
                } else {
                    "Выключите питание и восстановите путь через лампу и выключатель."
                }
            }
            // Only an explicit true means the switch is on. Null or false is treated as open.
            if (state.runtime.controls["S1"] == true) {
                return "Нажмите клавишу выключателя: выберите «0» (выключен). Затем измерьте напряжение между его выводами."
            }
            if (missing.isNotEmpty()) {
                return "Откройте «Прибор»: сохраните напряжение между выводами разомкнутого выключателя."
            }
            return "Замер сохранён: ток прерван, а напряжение на разрыве осталось. Нажмите «Проверить»."
        }

        if (lesson.id == "M01-04") {
            if (!lampHasPath(closed)) {
                return if (powered) {
                    "Выключите питание и соедините свободный вывод лампы с «−» источника."
                } else {
                    "Сначала замкните путь: соедините свободный вывод лампы с «−» источника."
                }
            }
            if (missing.isNotEmpty()) {
                return "Откройте «Прибор»: сохраните напряжение между выводами лампы при включённом питании."
            }
            if (!powered) return "Замер сохранён. Включите питание и откройте «Показания», чтобы увидеть ток через лампу."
            return "Откройте «Показания». Найдите напряжение на лампе в вольтах и ток через неё в амперах."
        }

        if (lesson.id == "M01-05") {
            if (!lampHasPath(closed)) {
                return if (powered) {
                    "Выключите питание и восстановите отдельную ветвь первой лампы между «+» и «−»."
                } else {
                    "Первая лампа должна соединять «+» и «−» своей отдельной ветвью."
                }
            }
            if (document.component("L2") == null) return "Нужна вторая лампа. Нажмите отмену, чтобы вернуть удалённую деталь."
            if (!lampHasPath(closed, "L2")) {
                return if (powered) {
                    "Выключите питание и соедините свободный вывод второй лампы с «+» источника."
                } else {
                    "Первая ветвь готова. Соедините свободный вывод второй лампы с «+» источника."
                }
            }
            if (!powered) return "Обе ветви собраны. Включите питание и откройте «Показания», чтобы сравнить токи ламп."
            return "Откройте «Показания» и сравните токи двух ламп."
        }

        if (lesson.id == "M01-06") {
            // Every wire touching X1 is counted, including a wire between two of X1's own pins, so
            // two wires do not by themselves prove a correct hookup.
            val wiresToTerminal = document.wires.count { wire ->
                wire.from.componentId == "X1" || wire.to.componentId == "X1"
            }
            if (wiresToTerminal < 2) {
                return if (powered) {
                    "Выключите питание, затем подключите клеммник двумя проводами: от «+» и к лампе."
                } else {
                    "Подключите клеммник двумя проводами: один от «+», другой к лампе."
                }
            }
            if (!lampHasPath(closed)) {
                return if (powered) {
                    "Выключите питание и завершите возврат от лампы к «−» источника."
                } else {
                    "Завершите возврат от свободного вывода лампы к «−» источника."
                }
            }
            // The lamp path exists but does not depend on X1's internal link, so some wire
            // bypasses the terminal.
            if (!terminalHasPath(document)) {
                return if (powered) {
                    "Выключите питание и уберите обход клеммника: полный путь через лампу должен проходить через него."
                } else {
                    "Уберите обход клеммника: полный путь через лампу должен проходить через связанную пару его выводов."
                }
            }
            if (!powered) return "Путь через клеммник собран. Включите питание и посмотрите на лампу."
            if (state.view == ViewKind.SCHEMATIC) {
                return "V1 — источник, L1 — лампа, X1 — клеммник. Проследите тот же путь и нажмите «Проверить»."
            }
            return "Сравните путь в видах «Монтаж» и «Схема». Затем нажмите «Проверить»."
        }

        if (lesson.id == "M01-07") {
            if (!lampHasPath(closed)) {
                return if (powered) "Выключите питание и восстановите путь через лампу от «+» к «−»."
                else "После удаления обхода сохраните путь через саму лампу от «+» к «−»."
            }
            if (!powered) return "Включите питание и откройте «Показания». Сравните ток источника с его значением до удаления обхода."
            return "Откройте «Показания». Как изменился ток источника после удаления обхода?"
        }

        // Only the switch-control lessons M01-03 and M01-08 reach the checks below.
        if (lesson.id != "M01-03" && lesson.id != "M01-08") return null

        if (!lampHasPath(effective)) {
            return if (powered) {
                "Выключите питание, затем завершите путь через выключатель и лампу к «−» источника."
            } else {
                "Завершите путь через источник, выключатель и лампу обратно к «−» источника."
            }
        }
        // The lamp path exists even with the switch open, so the switch is bypassed or not in
        // series.
        if (lampHasPath(closed)) {
            return if (powered) {
                "Выключите питание. Выключатель должен разрывать путь через лампу, без обхода."
            } else {
                "Подключите выключатель в разрыв одного провода лампы: без него полный путь должен разрываться."
            }
        }
        if (!powered) return "Путь собран. Включите питание и меняйте положение выключателя."
        // The hint moves on to the open step only after a powered closed position of S1 has been
        // observed. The second check below follows the same pattern for the open position.
        if (!state.observedPoweredControl("S1", true)) {
            return if (lesson.id == "M01-03") {
                "Нажмите клавишу выключателя: «1» замыкает контакт. Посмотрите на лампу."
            } else {
                "Замкните выключатель и посмотрите на лампу."
            }
        }
        if (!state.observedPoweredControl("S1", false, true)) {
            return if (lesson.id == "M01-03") {
                "Нажмите клавишу ещё раз: «0» размыкает контакт. Сравните свет лампы."
            } else {
                "Теперь разомкните выключатель и сравните свет лампы."
            }
        }
        return "Оба положения проверены. Нажмите «Проверить»."
    }

    /**
     * Takes the first event of the form "marker:number" with a finite value. For example,
     * "bypass-current-shown:0.5" yields 0.5. Events with unparsable or non-finite values are
     * skipped, and the search goes on to later events.
     */
    fun savedBypassCurrent(state: WorkshopState): Double? =
        state.events.firstNotNullOfOrNull { event ->
            if (!event.startsWith("$BYPASS_READING:")) return@firstNotNullOfOrNull null
            event.substringAfter(':').toDoubleOrNull()?.takeIf { current -> current.isFinite() }
        }

    /**
     * The bare marker without a value also counts as seen.
     */
    fun sawBypassCurrent(state: WorkshopState): Boolean =
        BYPASS_READING in state.events || savedBypassCurrent(state) != null

    /**
     * True only while M01-07, outside TRANSFER, is running with a solved simulation and the direct
     * lamp bypass wire still in place. That is when the source current with the bypass can be
     * read. A null lesson fails the id check.
     */
    fun baselineVisible(state: WorkshopState): Boolean {
        val lesson = state.lesson
        return lesson?.mode != "TRANSFER" &&
            lesson?.id == "M01-07" &&
            state.mode == SessionMode.Running &&
            state.result is SimulationResult.Solved &&
            bypassWireId(state) != null
    }

    /**
     * With no lesson, assembly is always ready. Both source poles and both lamp pins must exist
     * and be unshorted before any lesson rule applies.
     */
    fun assemblyReady(state: WorkshopState): Boolean {
        val lesson = state.lesson ?: return true
        if (lesson.mode == "TRANSFER" || lesson.moduleId != "M01") return LessonPreparation.ready(state)
        val document = state.document
        if (document.component("V1") == null || document.component("L1") == null) return false
        val closed = ContactNodes(document)
        if (closed.connected(PinRef("V1", "+"), PinRef("V1", "-")) ||
            closed.connected(PinRef("L1", "1"), PinRef("L1", "2"))
        ) {
            return false
        }
        val effective = ContactNodes(document, includeSwitches = true)
        // M01-02 needs a real switch with its path but no wire across it. M01-03 and M01-08 need
        // the switch in series, and M01-05 needs both lamps with paths. M01-06 needs the path to
        // run through X1. All other ids need only the lamp path.
        return when (lesson.id) {
            "M01-02" -> document.hasPin(PinRef("S1", "1")) &&
                document.hasPin(PinRef("S1", "2")) &&
                !closed.connected(PinRef("S1", "1"), PinRef("S1", "2")) &&
                lampHasPath(effective)
            "M01-03", "M01-08" -> document.component("S1") != null && lampHasPath(effective) && !lampHasPath(closed)
            "M01-05" -> document.component("L2") != null && lampHasPath(closed) && lampHasPath(closed, "L2")
            "M01-06" -> terminalHasPath(document)
            else -> lampHasPath(closed)
        }
    }

    /**
     * TRANSFER lessons need preparation done and no pending measurements. Other modules always
     * pass.
     */
    fun checkReady(state: WorkshopState): Boolean {
        val lesson = state.lesson ?: return true
        if (lesson.mode == "TRANSFER") {
            return LessonPreparation.ready(state) &&
                LessonGuidance.pendingMeasurements(lesson, state.document, state.measurements).isEmpty()
        }
        if (lesson.moduleId != "M01") return true
        // M01 lessons need a ready assembly and all measurements saved before the per-lesson
        // condition is checked.
        if (!assemblyReady(state) ||
            LessonGuidance.pendingMeasurements(lesson, state.document, state.measurements).isNotEmpty()
        ) {
            return false
        }
        // M01-02 requires the switch left open. M01-03 and M01-08 require the open position
        // observed after closing, and M01-07 requires the baseline reading.
        return when (lesson.id) {
            "M01-02" -> state.runtime.controls["S1"] != true
            "M01-03", "M01-08" -> state.observedPoweredControl("S1", false, true)
            "M01-07" -> sawBypassCurrent(state)
            else -> true
        }
    }

    fun measurementReady(state: WorkshopState): Boolean {
        // A null lesson or any other id allows measuring. M01-02 also needs the switch open, since
        // its measurement is across the open contacts.
        if (state.lesson?.mode == "TRANSFER") return LessonPreparation.ready(state)
        return when (state.lesson?.id) {
            "M01-02" -> assemblyReady(state) && state.runtime.controls["S1"] != true
            "M01-04" -> assemblyReady(state)
            else -> true
        }
    }

    /**
     * Highlights the next pin to press in M01-01. Nothing is suggested while running, checking, or
     * probing.
     */
    fun suggestedPin(state: WorkshopState): PinRef? {
        if (state.lesson?.mode == "TRANSFER") return null
        if (state.lesson?.id != "M01-01" || state.mode in setOf(
                SessionMode.Running,
                SessionMode.Checking
            ) || state.probePicking > 0
        ) {
            return null
        }
        val connection = firstLampConnection(state) ?: return null
        // With no connection started it suggests the first end, so on an empty board V1.+. After
        // pressing L1.1 it suggests V1.+. A pin outside the pair suggests nothing.
        return when (state.connecting) {
            connection.first -> connection.second
            connection.second -> connection.first
            null -> connection.first
            else -> null
        }
    }

    fun bypassWireId(state: WorkshopState): String? {
        if (state.lesson?.mode == "TRANSFER") return null
        return bypassWire(state.document, state.lesson?.id)?.id
    }

    /**
     * A wire is suggested only when idle: not running or checking, not connecting, and not
     * probing.
     */
    fun suggestedWire(state: WorkshopState): String? {
        if (state.lesson?.mode == "TRANSFER" ||
            state.mode in setOf(SessionMode.Running, SessionMode.Checking) ||
            state.connecting != null ||
            state.probePicking > 0
        ) {
            return null
        }
        val wireId = bypassWireId(state) ?: return null
        // In M01-07 the bypass wire is suggested only after the baseline current has been seen.
        return wireId.takeIf {
            state.lesson?.id != "M01-07" || sawBypassCurrent(state)
        }
    }

    /**
     * The target pins are S1's pins for M01-02 and L1's pins for M01-07. Only a wire joining
     * exactly those two pins, in either direction, matches. A chain of wires is not found, and a
     * wire looping to one pin gives a one-element set that never matches.
     */
    private fun bypassWire(document: CircuitDocument, lessonId: String?): Wire? {
        val switchId = when (lessonId) {
            "M01-02" -> "S1"
            "M01-07" -> "L1"
            else -> return null
        }
        val switchPins = setOf(PinRef(switchId, "1"), PinRef(switchId, "2"))
        return document.wires.firstOrNull { setOf(it.from, it.to) == switchPins }
    }

    /**
     * Returns null for TRANSFER lessons and for ids without a branch.
     */
    fun conclusion(lesson: LessonDefinition): String? = if (lesson.mode == "TRANSFER") null else when (lesson.id) {
        "M01-01" -> "Два провода образовали полный путь от источника через лампу и обратно. При включённом питании через лампу проходит ток, и она светится."
        "M01-02" -> "При разомкнутом выключателе ток через лампу равен нулю, но между его контактами осталось около 24 В. Ток и напряжение — разные величины."
        "M01-03" -> "Замкнутый выключатель пропускает ток по полному пути, разомкнутый — прерывает его. Поэтому лампа меняет состояние вместе с выключателем."
        "M01-04" -> "Вы сравнили разные величины: напряжение между двумя выводами лампы — около 24 В, а ток через неё — около 0,25 А. Их единицы и смысл различаются."
        "M01-05" -> "Обе лампы подключены между общими «+» и «−». При почти одинаковом напряжении вторая лампа с удвоенным сопротивлением потребляет примерно вдвое меньший ток."
        "M01-06" -> "Внутри клеммника выводы 1 и 2 уже соединены. Монтаж и условная схема показывают один и тот же путь, хотя изображения деталей различаются."
        "M01-07" -> "После удаления лишнего провода ток идёт через лампу, и она светится. Прямого пути в обход лампы больше нет, поэтому ток источника стал меньше."
        "M01-08" -> "Вы собрали управление лампой в новой компоновке. Работу определяют соединённые контакты и положение выключателя, а не место деталей на экране."
        else -> null
    }

    fun observationTitle(lesson: LessonDefinition, scenarioId: String): String? =
        if (lesson.mode == "TRANSFER") null else observationTitle(lesson.id, scenarioId)

    /**
     * The position-specific titles for M01-03 and M01-08 come first. Any other scenario id for
     * those lessons falls through to null, because the later branches name other lessons.
     */
    fun observationTitle(lessonId: String, scenarioId: String): String? = when {
        lessonId in setOf("M01-03", "M01-08") && scenarioId == "Положения 0" ->
            "Выключатель разомкнут — лампа не горит"
        lessonId in setOf("M01-03", "M01-08") && scenarioId == "Положения 1" ->
            "Выключатель замкнут — лампа горит"
        lessonId == "M01-01" -> "Полный путь: лампа светится, ток проходит через неё"
        lessonId == "M01-02" -> "Лампа не горит, но на разрыве остаётся около 24 В"
        lessonId == "M01-04" -> "На лампе около 24 В, через неё проходит около 0,25 А"
        lessonId == "M01-05" -> "Ток второй лампы примерно вдвое меньше тока первой"
        lessonId == "M01-06" -> "Полный путь через клеммник: лампа светится"
        lessonId == "M01-07" -> "Лампа светится без обхода, ток источника около 0,25 А"
        else -> null
    }

    /**
     * Gives the next wire to draw as a pair of pins. It returns null when parts are missing,
     * something is shorted, or the lamp path is already complete.
     */
    private fun firstLampConnection(state: WorkshopState): Pair<PinRef, PinRef>? {
        val document = state.document
        if (document.component("V1") == null || document.component("L1") == null) return null
        val closed = ContactNodes(document)
        val positive = PinRef("V1", "+")
        val negative = PinRef("V1", "-")
        val one = PinRef("L1", "1")
        val two = PinRef("L1", "2")
        if (closed.connected(positive, negative) || closed.connected(one, two) ||
            lampHasPath(closed)
        ) {
            return null
        }
        // One existing wire fixes the rest. For example, a wire V1.+ to L1.1 gives L1.2 to V1.-.
        // With no wire yet, pressing L1.2 suggests V1.+ to L1.2, and pressing V1.- suggests V1.-
        // to L1.2. Any other start suggests V1.+ to L1.1.
        return when {
            closed.connected(positive, one) -> two to negative
            closed.connected(positive, two) -> one to negative
            closed.connected(negative, one) -> two to positive
            closed.connected(negative, two) -> one to positive
            state.connecting == two -> positive to two
            state.connecting == negative -> negative to two
            else -> positive to one
        }
    }

    /**
     * True when each lamp pin reaches a different source pole while the poles are not joined. This
     * rejects a lamp whose pins are shorted together as well as a shorted source.
     */
    private fun lampHasPath(nodes: ContactNodes, lamp: String = "L1"): Boolean {
        val one = PinRef(lamp, "1")
        val two = PinRef(lamp, "2")
        val positive = PinRef("V1", "+")
        val negative = PinRef("V1", "-")
        return !nodes.connected(positive, negative) &&
            (
                nodes.connected(positive, one) && nodes.connected(negative, two) ||
                    nodes.connected(positive, two) && nodes.connected(negative, one)
                )
    }

    /**
     * X1 must be a TerminalBlock. The lamp path must exist with X1's internal links and vanish
     * without them, which proves the current runs through the terminal's linked pair rather than
     * around it.
     */
    private fun terminalHasPath(document: CircuitDocument): Boolean =
        document.component("X1")
            ?.takeIf { instance -> instance.typeId == "TerminalBlock" }
            ?.let {
                lampHasPath(ContactNodes(document)) &&
                    !lampHasPath(ContactNodes(document, excludedInternalComponent = "X1"))
            }
            ?: false

    /**
     * The V1 "-" pin is shown with a typographic minus sign. Pins of unnamed components fall back
     * to "id.pin".
     */
    private fun shortContact(pin: PinRef): String = when (pin.componentId) {
        "V1" -> "«${if (pin.pinId == "-") "−" else pin.pinId}» источника"
        "L1" -> "вывод ${pin.pinId} лампы"
        else -> "${pin.componentId}.${pin.pinId}"
    }

    /** Pins joined by wires and by the internal links of terminals, busbars and, optionally, switches. */
    private class ContactNodes(
        document: CircuitDocument,
        includeSwitches: Boolean = false,
        excludedInternalComponent: String? = null,
    ) {
        /**
         * Undirected adjacency between pins. A pin with no joins has no entry.
         */
        private val links = mutableMapOf<PinRef, MutableSet<PinRef>>()

        init {
            document.wires.forEach { join(it.from, it.to) }
            document.components.forEach { component ->
                if (component.id == excludedInternalComponent) return@forEach
                // A type missing from the catalog yields null and gets no internal links.
                when (ComponentCatalog.get(component.typeId)?.electricalModel) {
                    ElectricalModel.TERMINAL -> {
                        // A terminal links its pins in two separate pairs, 1 to 2 and 3 to 4.
                        join(component.pin("1"), component.pin("2"))
                        join(component.pin("3"), component.pin("4"))
                    }
                    // A busbar joins pin 1 to each of pins 2, 3 and 4, so all four pins are
                    // mutually connected.
                    ElectricalModel.BUSBAR -> listOf("2", "3", "4").forEach {
                        join(component.pin("1"), component.pin(it))
                    }
                    // Switches are joined regardless of their runtime position. Callers compare
                    // graphs with and without this link to find out whether a switch is in series.
                    ElectricalModel.SPST -> if (includeSwitches) {
                        join(component.pin("1"), component.pin("2"))
                    }
                    else -> Unit
                }
            }
        }

        /**
         * Links are stored both ways so the search can walk a wire from either end. Duplicate
         * wires just re-add to the sets.
         */
        private fun join(a: PinRef, b: PinRef) {
            links.getOrPut(a) { mutableSetOf() }.add(b)
            links.getOrPut(b) { mutableSetOf() }.add(a)
        }

        /**
         * Breadth-first search from a. Equal pins return true even with no links, and seen keeps
         * cycles from looping.
         */
        fun connected(a: PinRef, b: PinRef): Boolean {
            val seen = mutableSetOf(a)
            val queue = ArrayDeque(listOf(a))
            while (queue.isNotEmpty()) {
                val pin = queue.removeFirst()
                if (pin == b) return true
                links[pin].orEmpty().forEach { next -> if (seen.add(next)) queue.add(next) }
            }
            return false
        }
    }
}
