/*
 * Decides whether the circuit for the current workshop lesson is ready, and if not, produces the
 * single learner-facing instruction for what to fix next. instruction runs an ordered chain of
 * checks and returns at the first failure. The checks cover unmet wiring requirements, jumpers
 * across switch contacts, lesson-specific connectivity rules, unwired pins on declared controls,
 * and finally whether each required load lies on a path between the two poles of some power
 * source. Connectivity questions go to the private Links graph, which is built from the document's
 * wires plus internal pin joins. workingSources supplies the pole pairs that the final check
 * closes loops against.
 */
package ru.fenvovan.ui

import ru.fenvovan.assessment.WiringRequirements
import ru.fenvovan.content.StepKind
import ru.fenvovan.domain.CircuitDocument
import ru.fenvovan.domain.ComponentCatalog
import ru.fenvovan.domain.ElectricalModel
import ru.fenvovan.domain.PinRef
import ru.fenvovan.presentation.LearnerLanguage
import ru.fenvovan.presentation.SessionMode
import ru.fenvovan.presentation.WorkshopState

object LessonPreparation {

    /**
     * True exactly when instruction finds nothing to report, so each call re-runs the whole check
     * chain.
     */
    fun ready(state: WorkshopState): Boolean = instruction(state) == null

    /**
     * Returns null when there is no lesson, when the lesson is in "DIAGNOSIS" mode, or when every
     * check passes; otherwise it returns the message of the first failing check. The order of
     * checks matters: an earlier problem hides every later one, so the learner sees one
     * instruction at a time.
     */
    fun instruction(state: WorkshopState): String? {
        val lesson = state.lesson ?: return null
        if (lesson.mode == "DIAGNOSIS") return null
        val document = state.document
        // Connectivity through conductors only: wires plus the internals of terminals and busbars.
        // Switches and loads do not bridge their own pins in this graph.
        val links = Links(document)
        val powered = state.mode == SessionMode.Running
        // While the session is running, every returned message is prefixed with a request to
        // switch the power off first, so the learner edits a de-energised circuit.
        fun edit(text: String): String = if (powered) "Выключите питание. $text" else text

        // Requirement texts from WiringRequirements take priority over every check below, and only
        // the first unmet one is shown.
        WiringRequirements.unmet(lesson, document).firstOrNull()?.let { requirement ->
            return edit(requirement)
        }

        // Contact pairs that must not be shorted by a jumper, per lesson.
        val switchBypasses = when (lesson.id) {
            "M01-02" -> if (state.transfer) listOf(Triple("", "1", "2")) else emptyList()
            "M01-07" -> if (state.transfer) listOf(Triple("", "1", "2"), Triple("", "1", "2")) else emptyList()
            "M09-03" -> listOf(Triple("", "1", "2"))
            "M09-04" -> listOf(Triple("", "1", "2"))
            "M09-05" -> listOf(Triple("", "1", "2"))
            "M09-07" -> listOf(Triple("", "", ""))
            "M09-08" -> listOf(Triple("", "1", "2"))
            "M10-03" -> listOf(Triple("", "1", "2"), Triple("", "3", "4"))
            "M10-05" -> listOf(Triple("", "1", "2"))
            "M10-08" -> listOf(Triple("", "1", "2"), Triple("", "3", "4"))
            else -> emptyList()
        }
        // A conductive link between two contacts of the same component means the switch is
        // bypassed. A pair is skipped rather than reported when either pin is absent from the
        // document.
        for ((component, pinA, pinB) in switchBypasses) {
            val first = PinRef(component, pinA)
            val second = PinRef(component, pinB)
            if (!document.hasPin(first) || !document.hasPin(second) || !links.connected(first, second)) continue
            // The catalogue model only changes the wording. A lamp gets a message about a jumper
            // across its filament; any other component gets a message that the switch cannot break
            // the current.
            val model = document.component(component)?.typeId?.let { ComponentCatalog.get(it)?.electricalModel }
            if (model == ElectricalModel.LAMP) {
                return edit("Выводы лампы $component соединены в обход нити. Уберите эту перемычку и сохраните ветвь через лампу.")
            }
            return edit("Уберите перемычку между $component.$pinA" + "" + "$component.$pinB. Пока она есть, выключатель не сможет разорвать путь тока.")
        }

        // This lesson-specific short is reported only when both pins are present in the document
        // and linked by conductors.
        if (lesson.id in setOf("", "") && document.hasPin(PinRef("", "1")) &&
            document.hasPin(PinRef("", "1")) && links.connected(PinRef("", "1"), PinRef("", "1"))
        ) return edit("")

        // A conductor between the two switch outputs ties their branches together, so one switch
        // would also feed the other load.
        if (lesson.id == "" && links.connected(PinRef("", "2"), PinRef("", "2"))) {
            return edit("Выходы двух выключателей соединены проводами. Уберите связь между ветвями, чтобы каждый выключатель управлял только своей нагрузкой.")
        }

        if (lesson.id == "") {
            // A cross-tie exists when either listed terminal reaches the reference pin through
            // conductors alone.
            val crossTie = listOf("1", "2").any { terminal -> links.connected(PinRef("", terminal), PinRef("", "")) }
            if (crossTie) return edit("")
        }

        if (lesson.id == "") {
            val crossTie = listOf("", "").any { terminal -> links.connected(PinRef("", terminal), PinRef("", "")) }
            if (crossTie) return edit("")
        }

        if (lesson.id == "" && document.component("") != null && document.component("") != null) {
            // possiblePaths treats every switch and load as closed, and the named component is
            // dropped from the graph. The check therefore asks whether any conceivable path links
            // the terminals without passing through that component. crossoverMissing is true only
            // when neither terminal reaches the target.
            val wholeLoopConnections = Links(document, possiblePaths = true, excludedComponents = setOf(""))
            val crossoverMissing = listOf("1", "2").none { terminal ->
                wholeLoopConnections.connected(PinRef("", terminal), PinRef("", ""))
            }
            if (crossoverMissing) return edit("")
        }

        // Applies only when the named component is present with type LimitSwitch.
        if (lesson.id == "" && document.component("")?.typeId == "LimitSwitch") {
            val loads = document.components.filter { component ->
                ComponentCatalog.get(component.typeId)?.electricalModel in setOf(ElectricalModel.LAMP, ElectricalModel.HEATER)
            }
            val loadIds = loads.map { it.id }.toSet()
            // All lamps and heaters, plus one more component, contribute no internal joins. The
            // check fails when the pin cannot reach either pole of any source by the remaining
            // paths.
            val pathAround = Links(document, possiblePaths = true, excludedComponents = loadIds + "")
            val reachesSource = workingSources(document).any { (plus, minus) ->
                pathAround.connected(PinRef("", ""), plus) || pathAround.connected(PinRef("", ""), minus)
            }
            if (!reachesSource) return edit("")
        }

        // Applies only when the named component is a FloatSwitch. It reports wiring that is half
        // done: one of the two contacts reaches the first target while neither reaches the second.
        if (lesson.id == "" && document.component("")?.typeId == "FloatSwitch") {
            val contacts = listOf(PinRef("", ""), PinRef("", ""))
            val firstLinked = contacts.any { links.connected(it, PinRef("", "")) }
            val secondLinked = contacts.any { links.connected(it, PinRef("", "")) }
            if (firstLinked && !secondLinked) return edit("")
        }

        // Every pin of a declared push button or relay contact must carry a wire.
        if (lesson.moduleId == "" && document.wires.isNotEmpty()) {
            // Runs only once at least one wire exists, so an empty board gets no complaint about
            // free pins. It walks the lesson's declared components in declaration order.
            lesson.initialDocument.components.forEach { declared ->
                val type = ComponentCatalog.get(declared.typeId) ?: return@forEach
                // Declared components whose type is unknown to the catalogue, or whose model is
                // not a momentary button or relay contact, are skipped.
                if (type.electricalModel !in setOf(ElectricalModel.MOMENTARY_NO, ElectricalModel.MOMENTARY_NC,
                                                   ElectricalModel.RELAY_NO, ElectricalModel.RELAY_NC)
                ) return@forEach
                // spare is the first catalogue pin that no wire touches at either end. Components
                // with every pin wired are skipped.
                val spare = type.pins.firstOrNull { pin ->
                    val ref = PinRef(declared.id, pin.id)
                    document.wires.none { it.from == ref || it.to == ref }
                } ?: return@forEach
                // In transfer mode the prefix is always the first sentence of the lesson prompt,
                // cut at the first ". " and re-terminated with a period; for example "Build the
                // loop. Then test" becomes "Build the loop.". trimEnd with an empty array removes
                // nothing.
                val prefix = when {
                    lesson.id == "" && declared.id == "" && !state.transfer ->
                        "Подключите вспомогательный контакт параллельно кнопке пуска: через него катушка получит питание после отпускания кнопки."
                    lesson.id == "" && !state.transfer -> ""
                    else -> lesson.learnerPrompt.substringBefore(". ").trimEnd(*charArrayOf()) + "."
                }
                // Returns on the first declared component that has a free pin; later components
                // are checked only after this one is fixed.
                return edit(prefix + "" + "${declared.label} свободен вывод ${spare.label}.")
            }
        }

        // Outside transfer mode, this fires only when the positive pin already reaches one of the
        // two terminals and the negative pin also reaches one of them.
        if (lesson.id == "" && !state.transfer) {
            val motorPower = listOf("1", "2").any { links.connected(PinRef("", "+"), PinRef("", it)) }
            if (motorPower) {
                val returnTouched = listOf("1", "2").any { links.connected(PinRef("", "-"), PinRef("", it)) }
                if (returnTouched) return edit("")
            }
        }

        // Inside the parentheses && binds tighter than ||. The check therefore runs for lessons
        // with the EACH_CONTROL_TOGGLES rule and at least two controls, or for the one named
        // lesson, and in both cases only once wires exist.
        if (document.wires.isNotEmpty() && (lesson.behaviorRule == "EACH_CONTROL_TOGGLES" && lesson.controlIds.size >= 2 || lesson.id == "")) {
            for (id in lesson.controlIds) {
                val component = document.component(id) ?: continue
                val model = ComponentCatalog.get(component.typeId)?.electricalModel ?: continue
                // Only changeover (SPDT) and crossover switches are inspected. Control ids missing
                // from the document or unknown to the catalogue are skipped.
                if (model !in setOf(ElectricalModel.SPDT, ElectricalModel.CROSSOVER)) continue
                val free = ComponentCatalog.get(component.typeId)?.pins?.firstOrNull {
                    val ref = PinRef(id, it.id)
                    document.wires.none { wire -> wire.from == ref || wire.to == ref }
                }
                if (free != null) {
                    // A single unwired pin on such a switch leaves one switching path open, so the
                    // first one found is reported.
                    return edit("" + "$id свободен вывод ${free.label}. Для управления из нескольких мест нужны оба переключаемых пути. Сверьте обозначения и завершите соединение.")
                }
            }
        }

        // required lists (component id, pin pair) entries whose pins must sit between opposite
        // source poles. Transfer lessons of the listed module take every declared lamp or heater
        // across pins 1 and 2. Named lessons use the fixed table, and all other lessons derive the
        // list from their functional tests.
        val required = if (lesson.mode == "TRANSFER" && lesson.moduleId == "") {
            buildList {
                lesson.initialDocument.components.forEach { declared ->
                    val modelForDeclaredLoad = ComponentCatalog.get(declared.typeId)?.electricalModel
                    if (modelForDeclaredLoad == ElectricalModel.LAMP || modelForDeclaredLoad == ElectricalModel.HEATER) {
                        add(declared.id to ("1" to "2"))
                    }
                }
            }
        } else when (lesson.id) {
            "M02-01" -> listOf("" to ("1" to "2"))
            "M02-05" -> listOf("" to ("1" to "2"))
            "M03-01" -> listOf("" to ("1" to "2"), "" to ("1" to "2"))
            "M05-03" -> listOf("" to ("1" to "2"))
            "M05-06" -> listOf("" to ("" to ""), "" to ("" to ""), "" to ("1" to "2"), "" to ("1" to "2"))
            "M05-07" -> listOf("" to ("1" to "2"))
            "M06-01" -> listOf("" to ("1" to "2"))
            "M06-02" -> listOf("" to ("1" to "2"), "" to ("1" to "2"))
            "M11-01" -> listOf("" to ("1" to "2"))
            "M11-02" -> if (lesson.mode == "TRANSFER") {
                listOf("" to ("1" to "2"), "" to ("1" to "2"))
            } else {
                listOf("" to ("1" to "2"))
            }
            "M11-03" -> listOf("" to ("1" to "2"))
            "M11-05" -> listOf("" to ("1" to "2"))
            "M11-08" -> listOf("" to ("1" to "2"), "" to ("" to ""))
            else -> {
                // Loads that a powered functional test expects to see working.
                val testedLoads = buildSet {
                    // The observed device counts as tested under the toggle rule, whatever the
                    // scenarios contain.
                    if (lesson.behaviorRule == "EACH_CONTROL_TOGGLES") add(lesson.observedDevice)
                    lesson.functionalTests.forEach { scenario ->
                        if (!scenario.powerOn) return@forEach
                        // Scenarios without power, or with a probe placed in the listed mode,
                        // contribute no loads at all.
                        if (scenario.steps.any { it.kind == StepKind.PLACE_PROBE && it.mode == "" }) return@forEach
                        scenario.steps.forEach { step ->
                            when (step.kind) {
                                StepKind.ASSERT_DEVICE_STATE -> if (step.expected in setOf("", "", "", "")) add(step.target)
                                StepKind.ASSERT_BRANCH_CURRENT,
                                StepKind.ASSERT_POWER -> if ((step.minimum ?: 0.0) > 0.0) add(step.target)
                                else -> Unit
                            }
                        }
                    }
                }
                lesson.initialDocument.components.mapNotNull { declared ->
                    if (lesson.moduleId !in setOf("", "") && declared.id !in testedLoads) return@mapNotNull null
                    // Only lamps, heaters, coils, delay coils and illuminated buttons map to a pin
                    // pair. Other models, and unknown types, yield null and are discarded.
                    when (ComponentCatalog.get(declared.typeId)?.electricalModel) {
                        ElectricalModel.LAMP,
                        ElectricalModel.HEATER -> declared.id to ("1" to "2")
                        ElectricalModel.COIL,
                        ElectricalModel.DELAY_COIL -> declared.id to ("" to "")
                        ElectricalModel.ILLUMINATED_BUTTON -> declared.id to ("" to "")
                        else -> null
                    }
                }
            }
        }
        // No required loads means there is nothing more to verify, so the lesson is ready.
        if (required.isEmpty()) return null

        val sources = workingSources(document)
        // Without any source no load can be closed, so this is reported before the per-load
        // checks.
        if (sources.isEmpty()) return edit("Верните источник питания, чтобы завершить цепь для этого опыта.")

        required.forEach { (component, pins) ->
            val first = PinRef(component, pins.first)
            val second = PinRef(component, pins.second)
            // A required load missing either pin means the component was removed from the board.
            if (!document.hasPin(first) || !document.hasPin(second)) {
                return edit("Верните деталь $component с её контактами, чтобы продолжить опыт.")
            }
            // The load itself is left out so that only the wiring around it is checked.
            val wiringAround = Links(document, possiblePaths = true, excludedComponents = setOf(component))
            // Closed means one pin reaches one pole and the other pin reaches the opposite pole,
            // in either orientation, with switches assumed closed. For example, lamp pin 1
            // reaching + and pin 2 reaching − passes, while both pins reaching only + fails.
            val alreadyClosed = sources.any { (positive, negative) ->
                (wiringAround.connected(first, positive) && wiringAround.connected(second, negative)) ||
                    (wiringAround.connected(first, negative) && wiringAround.connected(second, positive))
            }
            // In transfer mode the message is built from the prompt's first sentence. Otherwise a
            // lesson-specific text is used, or a generic trace-the-path text that names the
            // component through LearnerLanguage.
            if (!alreadyClosed && state.transfer) {
                return edit(lesson.learnerPrompt.substringBefore(". ").trimEnd(*charArrayOf()) +
                    ". Проверьте путь через $component: от источника до нагрузки и обратно.")
            }
            if (!alreadyClosed) {
                val instruction = when (lesson.id) {
                    "M03-01" -> "Последовательная ветвь двух ламп не завершена. Соедините её свободный конец с источником: путь должен пройти через обе лампы и вернуться к другому выводу источника."
                    "M05-06" -> if (component.startsWith("")) {
                        "Подключите катушку $component через NC-контакт другого реле."
                    } else {
                        "Завершите цепь лампы $component: она должна загораться вместе со своим реле."
                    }
                    "M06-02" -> "Сначала завершите делитель из двух резисторов: его крайние точки должны быть соединены с разными выводами источника. Средняя точка остаётся между резисторами."
                    "M11-01" -> "Сначала подключите оба крайних вывода потенциометра к разным выводам источника. Напряжение измеряйте между ползунком W и крайним выводом."
                    "M11-03" -> "Один вывод нагрузки ещё не подключён. Завершите цепь через выключатель между W и выводом 2 потенциометра. Затем сравните напряжение с нагрузкой и без неё."
                    else -> "Проследите путь от одного вывода источника через «${LearnerLanguage.componentName(document, component, true)}» к другому выводу источника. Найдите, где путь прерывается, и соедините контакты по условию задачи."
                }
                return edit(instruction)
            }
        }
        // Every required load is closed between some source's opposite poles.
        return null
    }

    /**
     * Yields one (positive, negative) pin pair per DC or AC source, in document order. Components
     * of other models, or of types unknown to the catalogue, contribute nothing.
     */
    private fun workingSources(document: CircuitDocument): List<Pair<PinRef, PinRef>> = buildList {
        document.components.forEach { component ->
            when (ComponentCatalog.get(component.typeId)?.electricalModel) {
                ElectricalModel.SOURCE_DC -> add(component.pin("+") to component.pin("-"))
                ElectricalModel.SOURCE_AC -> add(component.pin("") to component.pin(""))
                else -> Unit
            }
        }
    }

    /**
     * Undirected pin graph, built once in init; connected answers reachability queries on it.
     * Excluded components add no internal joins, but wires to their pins are still added, so only
     * the path through the component itself is removed.
     */
    private class Links(
        document: CircuitDocument,
        // When set, switches and loads also link their contacts as if closed.
        possiblePaths: Boolean = false,
        excludedComponents: Set<String> = emptySet(),
    ) {
        /**
         * Adjacency sets; join always adds both directions, so the graph stays symmetric.
         */
        private val edges = mutableMapOf<PinRef, MutableSet<PinRef>>()
        init {
            // A wire is ignored when either of its ends names a pin that the document lacks.
            document.wires.filter { document.hasPin(it.from) && document.hasPin(it.to) }.forEach { join(it.from, it.to) }
            document.components.forEach { component ->
                if (component.id in excludedComponents) return@forEach
                when (ComponentCatalog.get(component.typeId)?.electricalModel) {
                    // Terminals and busbars are joined whatever possiblePaths is. A busbar joins
                    // pin 1 to pins 2, 3 and 4, which puts all four pins in one connected group.
                    ElectricalModel.TERMINAL -> { join(component.pin("1"), component.pin("2")); join(component.pin("3"), component.pin("4")) }
                    ElectricalModel.BUSBAR -> listOf("2", "3", "4").forEach { join(component.pin("1"), component.pin(it)) }
                    else -> if (possiblePaths) {
                        when (ComponentCatalog.get(component.typeId)?.electricalModel) {
                            ElectricalModel.RESISTOR,
                            ElectricalModel.LAMP,
                            ElectricalModel.HEATER,
                            ElectricalModel.SPST,
                            ElectricalModel.MOMENTARY_NO,
                            ElectricalModel.MOMENTARY_NC,
                            ElectricalModel.LATCHED_NC,
                            ElectricalModel.FUSE,
                            ElectricalModel.BREAKER -> join(component.pin("1"), component.pin("2"))
                            ElectricalModel.COIL,
                            ElectricalModel.DELAY_COIL -> join(component.pin(""), component.pin(""))
                            // A relay's normally open contact is bridged across 13–14 and its
                            // normally closed contact across 21–22.
                            ElectricalModel.RELAY_NO -> join(component.pin("13"), component.pin("14"))
                            ElectricalModel.RELAY_NC -> join(component.pin("21"), component.pin("22"))
                            // The common pin is joined to every other catalogue pin, so both throw
                            // positions count as closed at once.
                            ElectricalModel.SPDT -> ComponentCatalog.get(component.typeId)?.pins
                                ?.filterNot { it.id == "" }
                                ?.forEach { join(component.pin(""), component.pin(it.id)) }
                            ElectricalModel.CROSSOVER -> {
                                // Every pin of the first list is joined to every pin of the
                                // second, covering both the straight and the crossed positions.
                                listOf("", "").forEach { first ->
                                    listOf("", "").forEach { second -> join(component.pin(first), component.pin(second)) }
                                }
                            }
                            ElectricalModel.DPST -> {
                                join(component.pin("1"), component.pin("2"))
                                join(component.pin("3"), component.pin("4"))
                            }
                            ElectricalModel.RCD -> {
                                // Each input is joined to its matching output.
                                join(component.pin(""), component.pin("Lout"))
                                join(component.pin(""), component.pin("Nout"))
                            }
                            ElectricalModel.POTENTIOMETER -> {
                                // Both ends join the wiper, which also connects end 1 to end 2
                                // through it.
                                join(component.pin("1"), component.pin(""))
                                join(component.pin(""), component.pin("2"))
                            }
                            ElectricalModel.ILLUMINATED_BUTTON -> {
                                join(component.pin("1"), component.pin("2")); join(component.pin(""), component.pin(""))
                            }
                            else -> Unit
                        }
                    }
                }
            }
        }
        /**
         * Because the adjacency collections are sets, repeated joins of the same pair change
         * nothing.
         */
        private fun join(first: PinRef, second: PinRef) {
            edges.getOrPut(first) { mutableSetOf() }.add(second)
            edges.getOrPut(second) { mutableSetOf() }.add(first)
        }
        /**
         * Breadth-first search from source. Pins are marked as seen before they are queued, so
         * each pin is visited at most once. When source equals target the result is true even if
         * that pin has no edges; otherwise a pin with no entry has no neighbours.
         */
        fun connected(source: PinRef, target: PinRef): Boolean {
            val seen = mutableSetOf(source)
            val queue = ArrayDeque(listOf(source))
            while (queue.isNotEmpty()) {
                val pin = queue.removeFirst()
                if (pin == target) return true
                edges[pin].orEmpty().forEach { if (seen.add(it)) queue.add(it) }
            }
            return false
        }
    }
}
