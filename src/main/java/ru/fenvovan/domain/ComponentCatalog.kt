/*
 * Builds the fixed list of built-in schematic component definitions once, when the object is first
 * accessed, plus an index by type id. Every entry goes through def, which takes pin names from
 * pins, value ranges from param and pin positions from visualAnchors unless the entry passes its
 * own anchors. def then places each pin at the anchor with the same index. The parameter maps
 * contact and coil are shared by many entries, so they are declared above all. Callers read
 * definitions through all or get, and all of these properties are read-only vals.
 */
package ru.fenvovan.domain

/** Каталог встроенных компонентов схемы. */
object ComponentCatalog {
    /**
     * Contact resistance of 0.02 Ω, reused by the switch, relay-contact and protective entries
     * that reference it. Object properties initialize in declaration order, so this map and coil
     * must stay above all. Otherwise all would read them before they are set.
     */
    private val contact = mapOf("r" to param(0.02))
    /**
     * Coil parameters: a 480 Ω winding, a pickup threshold of 18 V and a dropout threshold of 8 V,
     * with the unit overridden to volts. The delay coil extends this map with coil + pair, which
     * builds a new map and leaves this one unchanged.
     */
    private val coil = mapOf(
        "r" to param(480.0),
        "pickup" to param(18.0, unit = "В"),
        "dropout" to param(8.0, unit = "В"),
    )

    /**
     * The list order here is the order callers of all see. In each entry, anchors must hold at
     * least as many points as there are pins, because def indexes them by pin position. A short
     * list would throw during object initialization and make the whole catalog unusable.
     * Fixed-load resistances equal U²/P of their label: 24²/6 = 96 Ω, 230²/60 ≈ 881.67 Ω and
     * 230²/1000 = 52.9 Ω. Maps joined with + keep the keys of both sides; on a shared key the
     * right-hand value wins.
     */
    val all: List<ComponentDefinition> = listOf(
        def(
            "SourceDC24",
            "Источник 24 В DC",
            ElectricalModel.SOURCE_DC,
            pins("+", "-"),
            mapOf("u" to param(24.0, 0.01, 1e3, "В"), "rs" to param(0.2)),
            "Подаёт постоянное напряжение между «+» и «−». Внутреннее сопротивление немного снижает напряжение под нагрузкой. При коротком замыкании ток в модели равен U/Rs; электронного ограничения тока здесь нет.",
        ),
        def(
            "SourceAc230Rms",
            "Источник 230 В AC",
            ElectricalModel.SOURCE_AC,
            pins("L", "N", "PE"),
            mapOf("u" to param(230.0, 0.01, 1e3, "В RMS"), "rs" to param(0.5)),
            "Подаёт переменное напряжение 230 В между L и N. Рассчитывается действующее значение; влияние катушек и конденсаторов не учитывается. PE — отдельный защитный вывод, внутри источника с N не соединён.",
        ),
        def(
            "Resistor",
            "Резистор",
            ElectricalModel.RESISTOR,
            parameters = mapOf("r" to param(100.0)),
            description = "Ограничивает ток. Сопротивление постоянно, выделяемая мощность равна I²R.",
        ),
        def(
            "Lamp24",
            "Лампа 24 В · 6 Вт",
            ElectricalModel.LAMP,
            parameters = mapOf("r" to param(96.0), "pnom" to param(6.0, unit = "Вт")),
            description = "Светит ярче при большей мощности. В модели сопротивление постоянно: изменение температуры нити и большой ток при включении не учитываются.",
        ),
        def(
            "Lamp230",
            "Лампа 230 В · 60 Вт",
            ElectricalModel.LAMP,
            parameters = mapOf("r" to param(881.6666666666666), "pnom" to param(60.0, unit = "Вт")),
            description = "Лампа для цепи 230 В. Яркость зависит от мощности, рассчитанной по действующим значениям тока и напряжения. Сопротивление постоянно; нагрев нити не рассчитывается.",
        ),
        def(
            "Indicator",
            "Индикатор",
            ElectricalModel.LAMP,
            parameters = mapOf("r" to param(2400.0), "pnom" to param(0.24, unit = "Вт")),
            description = "Сигнальная лампа: показывает, что на её выводы подано питание. Здесь она работает как обычная лампа, а не как светодиод.",
        ),
        def(
            "SPST",
            "Выключатель",
            ElectricalModel.SPST,
            parameters = contact,
            description = "Замыкает 1–2 при включении. Контакт имеет конечное сопротивление.",
        ),
        def(
            "SPDT",
            "Проходной переключатель",
            ElectricalModel.SPDT,
            pins("C", "T1", "T2"),
            contact,
            "Общий C соединяется с T1 в положении 0, с T2 в положении 1.",
        ),
        def(
            "CrossoverDPDT",
            "Перекрёстный переключатель",
            ElectricalModel.CROSSOVER,
            pins("A1", "A2", "B1", "B2"),
            contact,
            "Положение 0: A1–B1, A2–B2. Положение 1: A1–B2, A2–B1.",
        ),
        def(
            "MomentaryNO",
            "Кнопка NO",
            ElectricalModel.MOMENTARY_NO,
            parameters = contact,
            description = "Нормально разомкнута. Проводит только при нажатии.",
        ),
        def(
            "MomentaryNC",
            "Кнопка NC",
            ElectricalModel.MOMENTARY_NC,
            parameters = contact,
            description = "Без нажатия проводит ток. При нажатии размыкается. «Нормальное состояние» — состояние отпущенной кнопки.",
        ),
        def(
            "TerminalBlock",
            "Клеммник",
            ElectricalModel.TERMINAL,
            pins("1", "2", "3", "4"),
            description = "Соединяет провода без скрутки. В этой модели контакты 1 и 2 связаны между собой; 3 и 4 образуют другую пару. Между парами связи нет.",
        ),
        def(
            "RelayCoil24",
            "Катушка 24 В",
            ElectricalModel.COIL,
            pins("A1", "A2"),
            coil,
            "Управляет контактами реле. В этой модели катушка срабатывает при 18 В и отпускает при снижении напряжения ниже 8 В. В свойствах задайте одну группу катушки и её контактов. Для настоящего реле пороги смотрят в паспорте.",
        ),
        def(
            "RelayNO",
            "Контакт реле NO",
            ElectricalModel.RELAY_NO,
            pins("13", "14"),
            contact,
            "Без питания катушки разомкнут; при срабатывании катушки замыкается. Чтобы связать их, укажите одну группу в свойствах катушки и контакта.",
        ),
        def(
            "RelayNC",
            "Контакт реле NC",
            ElectricalModel.RELAY_NC,
            pins("21", "22"),
            contact,
            "Без питания катушки замкнут; при срабатывании катушки размыкается. Чтобы связать их, укажите одну группу в свойствах катушки и контакта.",
        ),
        def(
            "OnDelayRelay",
            "Катушка с задержкой",
            ElectricalModel.DELAY_COIL,
            pins("A1", "A2"),
            coil + ("delay" to param(1.0, 0.01, 3_600.0, "с")),
            "Переключает связанные контакты после заданной задержки. Питание должно подаваться всё это время. Если его снять раньше, отсчёт сбросится.",
        ),
        def(
            "Fuse",
            "Плавкая вставка",
            ElectricalModel.FUSE,
            parameters = contact + mapOf(
                "i2t" to param(4.0, unit = "А²·с"),
                "cooling" to param(0.1, 0.0, 1_000.0, "1/с"),
            ),
            description = "Разрывает цепь при накоплении заданного нагрева. Чем больше ток, тем быстрее срабатывает. После срабатывания выключите питание и замените вставку кнопкой в свойствах. Это упрощённая модель, а не характеристика настоящего предохранителя.",
        ),
        def(
            "TrainingBreaker",
            "Учебный автомат",
            ElectricalModel.BREAKER,
            parameters = contact + mapOf(
                "rated" to param(2.0, unit = "А"),
                "i2t" to param(4.0, unit = "А²·с"),
                "cooling" to param(0.1, 0.0, 1_000.0, "1/с"),
                "instant" to param(10.0, unit = "А"),
                "instantDelay" to param(0.02, 0.0, 10.0, "с"),
            ),
            description = "Отключает цепь при перегрузке с задержкой, а при большом токе — быстрее. Пороги и задержки задаются в свойствах. По этой учебной модели нельзя подбирать автомат для настоящей проводки.",
        ),
        def(
            "TrainingRcd",
            "Учебное УЗО",
            ElectricalModel.RCD,
            pins("Lin", "Lout", "Nin", "Nout"),
            contact + mapOf("residual" to param(0.03, unit = "А"), "delay" to param(0.04, 0.0, 10.0, "с")),
            "Сравнивает токи фазы и нейтрали. Если разность токов достигает порога и сохраняется в течение заданной задержки, размыкает обе цепи. Защитный PE через измеряемую пару не проходит. Это упрощённая модель УЗО; она не заменяет проверку настоящей защиты.",
        ),
        def(
            "Multimeter",
            "Мультиметр",
            ElectricalModel.METER,
            pins("COM", "V", "A"),
            mapOf("rin" to param(1e7), "shunt" to param(0.1), "fuse" to param(10.0, unit = "А")),
            "Откройте «Прибор» под схемой: доступны до трёх мультиметров со своими щупами. Напряжение измеряют между двумя точками, ток — в разрыве ветви. Сопротивление и прозвонку проверяют при выключенном внешнем питании. В этих режимах прибор сам подаёт постоянный ток 1 мА с напряжением до 3 В; одновременно используйте только один такой прибор. Вход напряжения имеет сопротивление 10 МОм, токовый вход — шунт 0,1 Ом с предохранителем 10 А. Подключённые приборы влияют на цепь. Их тестовый постоянный сигнал виден в режиме V DC, но не V AC.",
        ),
        def(
            "LimitSwitch",
            "Концевой выключатель",
            ElectricalModel.SPDT,
            pins("C", "NC", "NO"),
            contact,
            "Срабатывает, когда механизм доходит до нужного положения. В покое соединяет C с NC, при нажатии — C с NO. В опыте нажимается вручную; движение механизма не рассчитывается.",
            anchors = listOf(Point(40.0, 70.0), Point(40.0, 98.0), Point(66.0, 98.0)),
        ),
        def(
            "FloatSwitch",
            "Поплавковый выключатель",
            ElectricalModel.SPDT,
            pins("C", "NC", "NO"),
            contact,
            "Меняет контакты при подъёме поплавка. Внизу соединены C–NC, вверху — C–NO. В опыте вы сами меняете положение; вода и её уровень не рассчитываются.",
            anchors = listOf(Point(28.0, 108.0), Point(60.0, 108.0), Point(92.0, 108.0)),
        ),
        def(
            "ReedSwitch",
            "Геркон",
            ElectricalModel.SPST,
            parameters = contact,
            description = "Замыкает контакт при поднесении магнита. В опыте воздействие включается кнопкой; расстояние до магнита и сила поля не рассчитываются.",
            anchors = listOf(Point(15.0, 60.0), Point(105.0, 60.0)),
        ),
        def(
            "ThermalNC",
            "Тепловой контакт с ручным возвратом",
            ElectricalModel.LATCHED_NC,
            parameters = contact,
            description = "В покое соединяет контакты 1–2. После срабатывания остаётся разомкнутым до ручного возврата. В опыте срабатывание задаёте вы; температура и остывание не рассчитываются. Отключение питания контакт не возвращает.",
        ),
        def(
            "EmergencyStopNC",
            "Аварийный стоп с фиксацией",
            ElectricalModel.LATCHED_NC,
            parameters = contact,
            description = "В покое соединяет 1–2. При нажатии размыкается и остаётся в этом состоянии до ручного возврата. Возврат кнопки только замыкает контакт; нужен ли отдельный пуск, зависит от схемы. Безопасность настоящей машины проверяют отдельно.",
        ),
        def(
            "DoublePoleSwitch",
            "Двухполюсный выключатель",
            ElectricalModel.DPST,
            pins("1", "2", "3", "4"),
            contact,
            "Одной клавишей одновременно замыкает пары 1–2 и 3–4. Между парами электрической связи нет.",
        ),
        def(
            "Socket230",
            "Розетка 230 В",
            ElectricalModel.SOCKET,
            pins("L", "N", "PE"),
            description = "Контакты L и N питают прибор, PE предназначен для защиты. Внутри этой розетки контакты не соединены, собственной нагрузки нет. Напряжение между L и N не доказывает исправность PE или безопасность розетки.",
        ),
        def(
            "NeutralBusbar",
            "Нулевая шина N",
            ElectricalModel.BUSBAR,
            pins("1", "2", "3", "4"),
            description = "Объединяет рабочие нейтральные проводники N: все четыре контакта соединены. С PE автоматически не соединяется. Модель показывает общий узел, но не отдельный ток каждого внутреннего соединения.",
        ),
        def(
            "EarthBusbar",
            "Защитная шина PE",
            ElectricalModel.BUSBAR,
            pins("1", "2", "3", "4"),
            description = "Объединяет защитные проводники PE: все четыре контакта соединены. От шины N отделена; одинаковый цвет или название деталей не соединяет их проводом. Токи внутренних соединений отдельно не рассчитываются.",
        ),
        def(
            "Potentiometer",
            "Потенциометр",
            ElectricalModel.POTENTIOMETER,
            pins("1", "W", "2"),
            mapOf("r" to param(1_000.0, 1.0, 1e7), "position" to param(50.0, 0.0, 100.0, "%")),
            "Регулирует напряжение на среднем выводе W — ползунке. Он делит сопротивление между выводами 1 и 2. При 50% обе части равны; при 0% W соединён с 1, при 100% — с 2. Подключённая к W нагрузка меняет выходное напряжение. Положение ползунка задаётся в свойствах.",
        ),
        def(
            "Heater230",
            "Нагреватель 230 В · 1000 Вт",
            ElectricalModel.HEATER,
            parameters = mapOf("r" to param(52.9, 1.0, 1e7), "pnom" to param(1_000.0, 0.001, 1e7, "Вт")),
            description = "Преобразует электрическую энергию в тепло. При 230 В потребляет 1000 Вт; в модели сопротивление постоянно и равно 52,9 Ом. Подпись «нагрев» означает, что к нему подводится мощность. Температура и остывание не рассчитываются.",
        ),
        def(
            "IlluminatedButton24",
            "Кнопка с подсветкой 24 В",
            ElectricalModel.ILLUMINATED_BUTTON,
            pins("1", "2", "X1", "X2"),
            mapOf("r" to param(0.02), "lampR" to param(2_400.0, 1.0, 1e7), "pnom" to param(0.24, 0.001, 1e7, "Вт")),
            "В одном корпусе находятся кнопка и отдельная лампа. При нажатии замыкаются контакты 1–2. Лампа подключается к X1–X2 и требует собственного питания: нажатие само её не зажигает.",
        ),
    )

    /**
     * Index from type id to definition, built after all exists. If two entries shared an id,
     * associateBy would keep only the later one, so ids in all must stay unique for get to reach
     * every entry.
     */
    private val byId = all.associateBy { it.typeId }

    /**
     * Returns null for any id not present in all. Lookup is an exact, case-sensitive string match.
     */
    fun get(typeId: String): ComponentDefinition? = byId[typeId]

    /**
     * Passes the value, min, max and unit unchanged to ParameterDefinition. The defaults describe
     * a resistance range of 1e-6 to 1e9 ohms. Entries override the unit for other quantities and
     * pass their own bounds where zero or a narrower range applies, such as cooling from 0.0 to
     * 1000 1/s or position from 0 to 100 %.
     */
    private fun param(value: Double, min: Double = 1e-6, max: Double = 1e9, unit: String = "Ω") =
        ParameterDefinition(value, min, max, unit)

    /**
     * Turns pin names into pin definitions, passing each name as both of the first two constructor
     * arguments and spreading x across 0..120 at y 90.
     */
    private fun pins(vararg names: String): List<PinDefinition> = names.mapIndexed { i, n ->
        val x = if (names.size <= 2) if (i == 0) 0.0 else 120.0 else i * 120.0 / (names.size - 1)
        PinDefinition(n, n, Point(x, 90.0))
    }

    /**
     * Default pin positions for each model, one point per pin, in the same order as the pin names
     * of the entries that use the model. Adding a pin to such an entry needs a matching point here
     * or an explicit anchors argument. Models not listed, such as SPST, the momentary buttons and
     * LATCHED_NC, get two points from the else branch, which is enough only for two-pin entries.
     */
    private fun visualAnchors(model: ElectricalModel): List<Point> = when (model) {
        ElectricalModel.SOURCE_DC -> listOf(Point(42.0, 94.0), Point(86.0, 94.0))
        ElectricalModel.SOURCE_AC -> listOf(Point(26.0, 94.0), Point(60.0, 94.0), Point(94.0, 94.0))
        ElectricalModel.LAMP -> listOf(Point(30.0, 104.0), Point(90.0, 104.0))
        ElectricalModel.RESISTOR -> listOf(Point(15.0, 60.0), Point(105.0, 60.0))
        // LimitSwitch and FloatSwitch pass their own anchors, so among the shown entries only
        // SPDT, with pins C, T1 and T2, uses these points.
        ElectricalModel.SPDT -> listOf(Point(30.0, 54.0), Point(30.0, 96.0), Point(90.0, 96.0))
        ElectricalModel.CROSSOVER -> listOf(
            Point(24.0, 54.0), Point(24.0, 96.0), Point(96.0, 54.0), Point(96.0, 96.0),
        )
        // Pins 1 and 2 share x 30 and pins 3 and 4 share x 90, so each internally joined pair in
        // the entry's description sits in one column.
        ElectricalModel.TERMINAL -> listOf(
            Point(30.0, 35.0), Point(30.0, 90.0), Point(90.0, 35.0), Point(90.0, 90.0),
        )
        // Both coil models and both relay-contact models have two pins and share one pair of
        // positions.
        ElectricalModel.COIL,
        ElectricalModel.DELAY_COIL,
        ElectricalModel.RELAY_NO,
        ElectricalModel.RELAY_NC -> listOf(Point(30.0, 102.0), Point(90.0, 102.0))
        // In pin order Lin, Lout, Nin, Nout, the two inputs share y 26 and the two outputs share y
        // 100. The line pair sits at x 26 and the neutral pair at x 94.
        ElectricalModel.RCD -> listOf(
            Point(26.0, 26.0), Point(26.0, 100.0), Point(94.0, 26.0), Point(94.0, 100.0),
        )
        // The points follow the pin order COM, V, A at a spacing of 32.
        ElectricalModel.METER -> listOf(Point(32.0, 108.0), Point(64.0, 108.0), Point(96.0, 108.0))
        ElectricalModel.DPST -> listOf(
            Point(30.0, 70.0), Point(30.0, 92.0), Point(90.0, 70.0), Point(90.0, 92.0),
        )
        // In pin order L, N, PE, the PE point is centred at x 60 between L and N, with a different
        // y.
        ElectricalModel.SOCKET -> listOf(Point(30.0, 82.0), Point(90.0, 82.0), Point(60.0, 34.0))
        ElectricalModel.BUSBAR -> listOf(
            Point(24.0, 62.0), Point(48.0, 62.0), Point(72.0, 62.0), Point(96.0, 62.0),
        )
        // The pin order 1, W, 2 places the wiper W at the midpoint x 60, between the two end pins.
        ElectricalModel.POTENTIOMETER -> listOf(Point(22.0, 100.0), Point(60.0, 100.0), Point(98.0, 100.0))
        ElectricalModel.HEATER -> listOf(Point(24.0, 98.0), Point(96.0, 98.0))
        ElectricalModel.ILLUMINATED_BUTTON -> listOf(
            Point(30.0, 30.0), Point(90.0, 30.0), Point(30.0, 90.0), Point(90.0, 90.0),
        )
        // The fuse uses the same two positions as the resistor, at each side with y 60.
        ElectricalModel.FUSE -> listOf(Point(15.0, 60.0), Point(105.0, 60.0))
        ElectricalModel.BREAKER -> listOf(Point(40.0, 100.0), Point(80.0, 100.0))
        else -> listOf(Point(30.0, 94.0), Point(90.0, 94.0))
    }

    /**
     * Assembles one definition. Pin names default to 1 and 2, parameters default to none, and
     * anchors default to the model's positions, computed afresh on each call. Each pin is copied
     * with anchor set to anchors[i], replacing whatever anchor it carried. Extra anchors are
     * ignored, and too few throw IndexOutOfBoundsException. The description has no default, so
     * every entry must supply one.
     */
    private fun def(
        id: String, label: String, model: ElectricalModel, pinDefs: List<PinDefinition> = pins("1", "2"),
        parameters: Map<String, ParameterDefinition> = emptyMap(), description: String,
        anchors: List<Point> = visualAnchors(model),
    ) = ComponentDefinition(
        id,
        label,
        pinDefs.mapIndexed { i, pin -> pin.copy(anchor = anchors[i]) },
        model,
        parameters,
        description = description,
    )
}
