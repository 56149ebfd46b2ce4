/*
 * Turns circuit-model data into Russian text for a student: component and pin names, meter modes,
 * switch positions, step-by-step measurement instructions, element states, failure reasons and
 * formatted numbers. componentName builds on typeName and referenceLabel. contactName and
 * controlStates build on componentName. measurementInstruction combines modeName, contactName,
 * controlStates and number into one paragraph. The object keeps no mutable state of its own; each
 * function reads only its arguments, the fixed designator pattern and control set, and lookups in
 * CircuitDocument and ComponentCatalog.
 */
package ru.fenvovan.assessment

import kotlin.math.abs
import kotlin.math.round
import ru.fenvovan.domain.CircuitDocument
import ru.fenvovan.domain.ComponentCatalog
import ru.fenvovan.domain.ComponentInstance
import ru.fenvovan.domain.ElectricalModel
import ru.fenvovan.domain.MeasurementReason
import ru.fenvovan.domain.MeterMode
import ru.fenvovan.domain.PinRef

internal object AssessmentLanguage {
    // Matches schematic designators such as "SA1", "KM2" or "XT1.3".
    private val circuitDesignator = Regex("[A-Z]{1,4}[0-9]*(?:[._-][0-9]+)?")

    // Electrical models whose position is set by the student during a measurement.
    private val controls = setOf(
        ElectricalModel.SPST, ElectricalModel.SPDT, ElectricalModel.CROSSOVER,
        ElectricalModel.MOMENTARY_NO, ElectricalModel.MOMENTARY_NC, ElectricalModel.LATCHED_NC,
        ElectricalModel.DPST, ElectricalModel.ILLUMINATED_BUTTON
    )

    /**
     * Picks the text that identifies one instance. A blank label gives the id. A label equal to
     * the id, or an id that is not a designator, gives the label alone. Any other case gives "id ·
     * label". Example: id "SA1" with label "Свет" gives "SA1 · Свет". Id "lamp_a" with label
     * "Лампа" gives "Лампа", because lowercase letters fail the uppercase-only pattern.
     */
    fun referenceLabel(component: ComponentInstance): String =
        when {
            component.label.isBlank() -> component.id
            component.label == component.id -> component.label
            // matches() requires the whole id to fit the pattern, so "XT1.3" qualifies but
            // "XT1.3a" does not.
            component.id.matches(circuitDesignator) -> "${component.id} · ${component.label}"
            else -> component.label
        }

    /**
     * Listed type ids get fixed Russian names. Other ids fall back to the catalog label, and ids
     * the catalog returns null for become the generic word for a part.
     */
    fun typeName(typeId: String): String = when (typeId) {
        "SourceDC24" -> "Источник постоянного напряжения"
        "SourceAc230Rms" -> "Источник переменного напряжения"
        "Socket230" -> "Розетка 230 В"
        "Lamp24" -> "Лампа 24 В"
        "Lamp230" -> "Лампа 230 В"
        "RelayCoil24" -> "Катушка реле 24 В"
        "OnDelayRelay" -> "Катушка реле с задержкой"
        "Heater230" -> "Нагреватель 230 В"
        "SPDT" -> "Проходной переключатель"
        "SPST" -> "Выключатель"
        "DoublePoleSwitch" -> "Двухполюсный выключатель"
        "TrainingRcd" -> "Учебное УЗО"
        "TrainingBreaker" -> "Учебный автомат"
        "Fuse" -> "Предохранитель"
        "RelayNO" -> "Замыкающий контакт реле"
        "RelayNC" -> "Размыкающий контакт реле"
        "NeutralBusbar" -> "Шина нейтрали N"
        "EarthBusbar" -> "Защитная шина PE"
        "TerminalBlock" -> "Клеммник"
        "Multimeter" -> "Мультиметр"
        "Indicator" -> "Индикатор"
        "IlluminatedButton24" -> "Кнопка с подсветкой 24 В"
        "MomentaryNO" -> "Кнопка с замыканием при нажатии"
        "MomentaryNC" -> "Кнопка с размыканием при нажатии"
        "EmergencyStopNC" -> "Аварийная кнопка"
        "LimitSwitch" -> "Концевой переключатель"
        "FloatSwitch" -> "Поплавковый переключатель"
        "ReedSwitch" -> "Геркон с магнитом"
        "ThermalNC" -> "Тепловой контакт с ручным возвратом"
        "CrossoverDPDT" -> "Перекрёстный переключатель"
        "Resistor" -> "Резистор"
        "Potentiometer" -> "Потенциометр"
        else -> ComponentCatalog.get(typeId)?.label ?: "Деталь"
    }

    fun componentName(
        document: CircuitDocument,
        id: String,
        showReference: Boolean = false
    ): String {
        // An id missing from the document yields a quoted fallback instead of failing, so
        // contactName and controlStates still produce text for dangling references such as state
        // keys with no component.
        val component = document.component(id)
            ?: return "Деталь «$id»"
        val generic = typeName(component.typeId)
        val reference = referenceLabel(component)
        // The reference is shown when asked for, when it carries a designator, or when the type alone is ambiguous.
        val needsReference = showReference ||
            reference != component.label ||
            document.components.count { it.typeId == component.typeId } > 1
        // Example: two "Lamp24" instances whose labels equal their ids "H1" and "H2" give "Лампа
        // 24 В (H1)" only because the type count is 2. A lone SPST with id "SA1" and label "Свет"
        // still shows its reference, since "SA1 · Свет" differs from the label. The count scans
        // every component on each call.
        return if (needsReference) "$generic ($reference)" else generic
    }

    /**
     * Resolves the pin's component to its electrical model through the catalog, then describes the
     * pin by its role in that model. A missing component or unknown type gives a null model, which
     * falls to the plain pin wording in the else branch, while the component part still comes from
     * componentName.
     */
    fun contactName(document: CircuitDocument, pin: PinRef): String {
        val model = document.component(pin.componentId)
            ?.typeId
            ?.let(ComponentCatalog::get)
            ?.electricalModel
        val role = when (model) {
            ElectricalModel.SOURCE_AC, ElectricalModel.SOCKET -> when (pin.pinId) {
                "L" -> "фаза (L)"
                "N" -> "нейтраль (N)"
                "PE" -> "защитный вывод (PE)"
                else -> "вывод ${pin.pinId}"
            }

            ElectricalModel.SOURCE_DC -> when (pin.pinId) {
                "+" -> "плюс (+)"
                "-" -> "минус (−)"
                else -> "вывод ${pin.pinId}"
            }

            ElectricalModel.COIL,
            ElectricalModel.DELAY_COIL -> "вывод катушки ${pin.pinId}"

            ElectricalModel.RCD -> when (pin.pinId) {
                "Lin" -> "вход фазы (Lin)"
                "Nin" -> "вход нейтрали (Nin)"
                "Lout" -> "выход фазы (Lout)"
                "Nout" -> "выход нейтрали (Nout)"
                else -> "вывод ${pin.pinId}"
            }

            ElectricalModel.BUSBAR -> "общий контакт ${pin.pinId}"
            // Pins "1" and "2" are counted as the first pole and every other pin id as the second,
            // so "3" or any unexpected id reads as pole 2.
            ElectricalModel.DPST -> "полюс ${if (pin.pinId in setOf("1", "2")) 1 else 2}, вывод ${pin.pinId}"
            ElectricalModel.METER -> when (pin.pinId) {
                "V" -> "вход напряжения и сопротивления"
                "A" -> "токовый вход (A)"
                "COM" -> "общий вход (COM)"
                else -> "вход ${pin.pinId}"
            }

            ElectricalModel.SPDT -> when (pin.pinId) {
                "C" -> "общий контакт (C)"
                "NO" -> "контакт, разомкнутый в покое (NO)"
                "NC" -> "контакт, замкнутый в покое (NC)"
                "T1" -> "первый переключаемый контакт (T1)"
                "T2" -> "второй переключаемый контакт (T2)"
                else -> "вывод ${pin.pinId}"
            }

            // Any pin other than "1" and "W" is called end terminal 2 without checking its id.
            ElectricalModel.POTENTIOMETER -> when (pin.pinId) {
                "1" -> "крайний вывод 1"
                "W" -> "ползунок (W)"
                else -> "крайний вывод 2"
            }

            // Pins whose id starts with "X" are described as lamp terminals; all others as button
            // terminals.
            ElectricalModel.ILLUMINATED_BUTTON -> if (pin.pinId.startsWith("X")) {
                "вывод лампы ${pin.pinId}"
            } else {
                "вывод кнопки ${pin.pinId}"
            }

            else -> "вывод ${pin.pinId}"
        }
        // componentName is called without showReference, so the reference appears only when its
        // own rules require it.
        return "${componentName(document, pin.componentId)} — $role"
    }

    /**
     * The when has no else branch, so adding a MeterMode constant stops compilation until a name
     * is added here; the same holds for reasonName.
     */
    fun modeName(mode: MeterMode): String = when (mode) {
        MeterMode.V_DC -> "Постоянное напряжение (В)"
        MeterMode.V_AC -> "Переменное напряжение (В)"
        MeterMode.A -> "Сила тока (А)"
        MeterMode.OHM -> "Сопротивление (Ом)"
        MeterMode.CONTINUITY -> "Проверка целостности цепи (прозвонка)"
    }

    /**
     * Lists every component whose model is in controls, then any ids found only in states,
     * deduplicated with document order first, and describes each position. A control absent from
     * states counts as not activated, because only an explicit true activates it. The empty case
     * returns a fixed sentence from the whole function. Entries are joined with "; " and carry no
     * final period.
     */
    fun controlStates(document: CircuitDocument, states: Map<String, Boolean>): String =
        document.components
            .mapNotNull { component ->
                component.takeIf {
                    it.typeId.let(ComponentCatalog::get)?.electricalModel in controls
                }?.id
            }
            .plus(states.keys)
            .distinct()
            .ifEmpty { return "Выключатели в этом измерении не используются" }
            .joinToString(separator = "; ") { componentId ->
                val name = componentName(document, componentId)
                val activated = states[componentId] == true
                // The model is looked up again per id because ids taken from states may not be
                // controls or may not exist; those fall to the generic on/off wording.
                val model = document.component(componentId)?.typeId?.let(ComponentCatalog::get)?.electricalModel
                when (model) {
                    ElectricalModel.SPST -> "$name ${if (activated) "замкнут (включён)" else "разомкнут (выключен)"}"
                    ElectricalModel.DPST -> "$name: оба полюса ${if (activated) "замкнуты" else "разомкнуты"}"
                    ElectricalModel.CROSSOVER ->
                        "$name: ${if (activated) "перекрёстное" else "прямое"} соединение"
                    ElectricalModel.SPDT -> {
                        // Relay-style contacts have NO/NC pins, pass-through switches have T1/T2.
                        val common = if (document.hasPin(PinRef(componentId, "NC"))) {
                            // Example: a pass-through switch absent from states reads "общий
                            // контакт C соединён с T1", and a relay-style contact reads "... с
                            // NC".
                            if (activated) "NO" else "NC"
                        } else {
                            if (activated) "T2" else "T1"
                        }
                        "$name: общий контакт C соединён с $common"
                    }
                    ElectricalModel.MOMENTARY_NO -> "$name ${if (activated) "нажата, контакт замкнут" else "отпущена, контакт разомкнут"}"
                    ElectricalModel.MOMENTARY_NC -> "$name ${if (activated) "нажата, контакт разомкнут" else "отпущена, контакт замкнут"}"
                    ElectricalModel.LATCHED_NC -> {
                        // Only the "EmergencyStopNC" type gets pressed/unlocked wording; any other
                        // latched type reads as tripped/reset.
                        val state = if (document.component(componentId)?.typeId == "EmergencyStopNC") {
                            if (activated) "нажата, контакт разомкнут" else "разблокирована, контакт замкнут"
                        } else {
                            if (activated) "сработал, контакт разомкнут" else "возвращён, контакт замкнут"
                        }
                        "$name $state"
                    }
                    ElectricalModel.ILLUMINATED_BUTTON ->
                        "$name: кнопка ${if (activated) "нажата" else "отпущена"}, подсветка питается отдельно"
                    else -> "$name: ${if (activated) "включено" else "выключено"}"
                }
            }

    /**
     * Builds one paragraph in the order the student should act: power safety, meter mode, probe
     * placement, power on or off, control positions, optional hold time, then pressing the measure
     * button. When the expected result is "FUSE_BLOWN" and both points are set, a dedicated
     * warning text replaces all of these steps.
     */
    fun measurementInstruction(document: CircuitDocument, required: RequiredMeasurement): String {
        val builder = StringBuilder()
        // Resistance and continuity are taken with power off, so for these modes the later power
        // on/off sentence is skipped.
        val unpowered = required.mode in setOf(MeterMode.OHM, MeterMode.CONTINUITY)
        val fuseFaultTest = required.assertion.expected == "FUSE_BLOWN" &&
            required.from != null &&
            required.to != null
        // Both points were checked for null when fuseFaultTest was computed, so the requireNotNull
        // calls below cannot fail on this path.
        if (fuseFaultTest) {
            builder.append(
                "Только на виртуальном стенде проверьте ошибочное подключение. " +
                    "Выключите питание, выберите ток A и вход A. " +
                    "Красный щуп — ${contactName(document, requireNotNull(required.from))}, " +
                    "чёрный — ${contactName(document, requireNotNull(required.to))}. " +
                    "Включите питание стенда и нажмите «Измерить», чтобы записать срабатывание предохранителя. " +
                    "В реальной цепи такое подключение опасно."
            )
        } else {
            if (unpowered) builder.append("Выключите внешнее питание: сопротивление и целостность проверяют только в обесточенной цепи. ")
            else if (required.mode == MeterMode.A) builder.append("Выключите питание перед подключением токового входа. ")
            builder.append("Выберите режим «${modeName(required.mode)}». ")
            if (fuseFaultTest.not() && required.mode == MeterMode.A) {
                builder.append(
                    "Чёрный штекер оставьте в COM, красный переставьте в токовый вход A. " +
                        "Прибор включается последовательно, в разрыв выбранной ветви, чтобы её ток проходил через прибор. "
                )
            }
            // Local copies let the null check smart-cast. Probe placement is described only when
            // both points are set; otherwise the text moves straight to the power and control
            // steps.
            val from = required.from
            val to = required.to
            if (from != null && to != null) {
                // Current mode says "connect", because the meter is wired in series; other modes
                // say "touch".
                if (required.mode == MeterMode.A) {
                    builder.append("Подключите красный щуп к точке «${contactName(document, from)}», чёрный — к точке «${contactName(document, to)}». ")
                } else {
                    builder.append("Красным щупом коснитесь точки «${contactName(document, from)}», чёрным — точки «${contactName(document, to)}». ")
                }
                // Only voltage modes add the note that no extra wire is placed between the two
                // points.
                if (required.mode in setOf(MeterMode.V_DC, MeterMode.V_AC)) {
                    builder.append(
                        "Это измерение двумя щупами: дополнительный провод между этими точками не добавляйте. "
                    )
                }
            }
            if (!unpowered) {
                builder.append(
                    if (required.powerOn) "Включите питание. "
                    else "Оставьте питание выключенным. "
                )
            }
            builder.append(controlStates(document, required.controls))
            // controlStates never ends with a period, so one is appended here before the hold and
            // final sentences.
            builder.append(". ")
            // Example: 2.5 seconds gives "не менее 2,5 с". Zero or a negative value skips the
            // sentence.
            if (required.minimumHoldSeconds > 0.0) {
                builder.append(
                    "После включения питания или изменения этих положений выдержите не менее " +
                        "${number(required.minimumHoldSeconds)} с без переключений. "
                )
            }
            builder.append("Нажмите «Измерить», чтобы сохранить результат для этой схемы.")
        }
        return builder.toString()
    }

    /**
     * Null or any unlisted state string falls to the "no defined state" text.
     */
    fun stateName(state: String?): String = when (state) {
        "CLOSED" -> "контакт замкнут"
        "ON" -> "светится"
        "ENERGIZED" -> "катушка включена"
        "OPEN" -> "контакт разомкнут"
        "IDLE" -> "не нагревается"
        "HEATING" -> "нагрев включён"
        "DIM" -> "светится слабо"
        "DARK" -> "не светится"
        "TRIPPED" -> "защита сработала"
        "DEENERGIZED" -> "катушка выключена"
        else -> "нет определённого состояния"
    }

    /**
     * The text shown for each measurement failure reason.
     */
    fun reasonName(reason: MeasurementReason): String = when (reason) {
        MeasurementReason.OPEN_CIRCUIT -> "Разрыв: проводящего пути между щупами нет"
        MeasurementReason.FLOATING -> "Нет общего электрического отсчёта между выбранными точками"
        MeasurementReason.INVALID_POINTS -> "Нужно выбрать две существующие точки цепи"
        MeasurementReason.WRONG_JACK -> "Красный щуп подключён не в тот вход прибора"
        MeasurementReason.FUSE_BLOWN -> "Сработал предохранитель токового входа прибора"
        MeasurementReason.WRONG_MODE -> "Выбранный режим прибора не подходит для этого измерения"
        MeasurementReason.OVERRANGE -> "Значение выше выбранного диапазона"
        MeasurementReason.LIVE_RESISTANCE -> "Перед измерением сопротивления выключите питание"
        MeasurementReason.SOLVER_ERROR -> "Не удалось получить устойчивый расчёт цепи"
    }

    /**
     * Non-finite values give fixed "undefined" text. Examples: 1.23456 becomes "1,235", 2.0
     * becomes "2" after ".0" is removed, and 0.0 becomes "0". A value below 0.001 in magnitude,
     * such as 0.0005, skips rounding; Double.toString gives "5.0E-4", which becomes "5,0E-4".
     * kotlin.math.round sends exact halves to the even neighbour.
     */
    fun number(value: Double): String {
        if (!value.isFinite()) return "не определено"
        // Values in the readable range are rounded to three decimals; the decimal separator is a comma.
        val text = if (abs(value) >= 0.001 && abs(value) < 1_000_000.0) {
            (round(value * 1000.0) / 1000.0).toString()
        } else {
            value.toString()
        }
        // Removing ".0" before swapping the separator matters: after the swap, whole numbers would
        // keep ",0".
        return text.removeSuffix(".0").replace('.', ',')
    }

    /**
     * A null bound and a non-finite bound are treated alike as absent. For example, (1.0, null,
     * "В") gives "не менее 1 В", and (null, NaN, "Ом") reaches the last branch.
     */
    fun range(minimum: Double?, maximum: Double?, unit: String): String = when {
        minimum != null && minimum.isFinite() && maximum != null && maximum.isFinite() ->
            "от ${number(minimum)} до ${number(maximum)} $unit"

        minimum != null && minimum.isFinite() -> "не менее ${number(minimum)} $unit"
        maximum != null && maximum.isFinite() -> "не более ${number(maximum)} $unit"
        else -> "конечное показание в $unit"
    }
}
