/*
 * Builds the fixed Russian interface text for switch-like components and defines which electrical
 * models count as workshop controls. controlCopy turns a component and its active flag into three
 * strings: a state description, the label of the action that flips the state, and a short status.
 * It first matches specific typeIds, then falls back to the electrical model looked up in
 * ComponentCatalog. realComponentPurpose separately maps a typeId to an explanatory note, or null
 * when no note exists.
 */
package ru.fenvovan.ui

import ru.fenvovan.domain.ComponentCatalog
import ru.fenvovan.domain.ComponentInstance
import ru.fenvovan.domain.ElectricalModel

/**
 * Set of electrical models treated as workshop controls; only membership matters, so the order of
 * entries carries no meaning.
 */
val workshopControlModels = setOf(
    ElectricalModel.SPST,
    ElectricalModel.SPDT,
    ElectricalModel.CROSSOVER,
    ElectricalModel.MOMENTARY_NO,
    ElectricalModel.MOMENTARY_NC,
    ElectricalModel.LATCHED_NC,
    ElectricalModel.DPST,
    ElectricalModel.ILLUMINATED_BUTTON
)

/**
 * Every model here is also in workshopControlModels, so this set is a subset of it.
 */
val workshopMomentaryModels = setOf(ElectricalModel.MOMENTARY_NO, ElectricalModel.MOMENTARY_NC, ElectricalModel.ILLUMINATED_BUTTON)

/**
 * Raw typeId strings, matched exactly and with case intact, unlike the two sets above, which hold
 * ElectricalModel values.
 */
val legacyRockerTypes = setOf("SPST", "SPDT", "CrossoverDPDT", "MomentaryNO", "MomentaryNC")

/**
 * Exact typeId matches are checked before the catalog lookup, so their text wins over whatever
 * model the catalog gives them. A typeId missing from the catalog yields a null model through the
 * safe call and lands in the inner else branch, as does any model not matched there. That branch
 * gives normally-open button text.
 */
fun controlCopy(component: ComponentInstance, active: Boolean): ControlCopy = when (component.typeId) {
    "ThermalNC" -> ControlCopy(
        if (active) "Тепловой контакт сработал и разомкнут" else "Тепловой контакт возвращён и замкнут",
        if (active) "Выполнить ручной возврат" else "Смоделировать перегрев",
        if (active) "Сработал" else "Возвращён"
    )
    "EmergencyStopNC" -> ControlCopy(
        if (active) "Кнопка зафиксирована: контакт разомкнут" else "Кнопка разблокирована: контакт замкнут",
        if (active) "Разблокировать кнопку" else "Нажать аварийный стоп",
        if (active) "Стоп зафиксирован" else "Разблокирована"
    )
    "LimitSwitch" -> ControlCopy(
        if (active) "Рычаг нажат: C соединён с NO" else "Рычаг свободен: C соединён с NC",
        if (active) "Отпустить рычаг" else "Нажать рычаг",
        if (active) "Рычаг нажат" else "Рычаг свободен"
    )
    "FloatSwitch" -> ControlCopy(
        if (active) "Высокий уровень: C соединён с NO" else "Низкий уровень: C соединён с NC",
        if (active) "Опустить поплавок" else "Поднять поплавок",
        if (active) "Уровень высокий" else "Уровень низкий"
    )
    "ReedSwitch" -> ControlCopy(
        if (active) "Магнит рядом: контакт замкнут" else "Магнит далеко: контакт разомкнут",
        if (active) "Убрать магнит" else "Поднести магнит",
        if (active) "Магнит рядом" else "Магнит далеко"
    )
    "DoublePoleSwitch" -> ControlCopy(
        if (active) "Оба полюса замкнуты: 1–2 и 3–4" else "Оба полюса разомкнуты",
        if (active) "Разомкнуть оба полюса" else "Включить оба полюса",
        if (active) "Два полюса: вкл." else "Два полюса: выкл."
    )
    else -> when (ComponentCatalog.get(component.typeId)?.electricalModel) {
        // For SPST, active means the contact is closed, so the action label always offers the
        // opposite state.
        ElectricalModel.SPST -> ControlCopy(
            if (active) "Выключатель замкнут" else "Выключатель разомкнут",
            if (active) "Разомкнуть" else "Замкнуть",
            if (active) "Замкнут" else "Разомкнут"
        )
        // The shown position is 2 when active and 1 otherwise, and the action names the other
        // position. For example, active=true gives "Положение 2" with T2 and the action
        // "Переключить в положение 1".
        ElectricalModel.SPDT -> ControlCopy(
            "Положение ${if (active) 2 else 1}: общий контакт соединён с ${if (active) "T2" else "T1"}",
            "Переключить в положение ${if (active) 1 else 2}",
            "Положение ${if (active) 2 else 1}"
        )
        // Uses the same position numbering as SPDT, with position 2 (active) meaning the crossed
        // connection and position 1 the straight one.
        ElectricalModel.CROSSOVER -> ControlCopy(
            if (active) "Положение 2: перекрёстное соединение" else "Положение 1: прямое соединение",
            "Переключить в положение ${if (active) 1 else 2}",
            "Положение ${if (active) 2 else 1}"
        )
        // Here active means the button is pressed and the contact open, which is the inverse of
        // the contact wording in the fallback branch below.
        ElectricalModel.MOMENTARY_NC -> ControlCopy(
            if (active) "Кнопка нажата: контакт разомкнут" else "Кнопка отпущена: контакт замкнут",
            if (active) "Отпустить" else "Нажать",
            if (active) "Нажата" else "Отпущена"
        )
        else -> ControlCopy(
            if (active) "Кнопка нажата: контакт замкнут" else "Кнопка отпущена: контакт разомкнут",
            if (active) "Отпустить" else "Нажать",
            if (active) "Нажата" else "Отпущена"
        )
    }
}

/**
 * Returns null for any typeId without a note, including types that have custom text in
 * controlCopy.
 */
fun realComponentPurpose(typeId: String): String? = when (typeId) {
    "LimitSwitch" -> "Рычаг переключает общий контакт C между NC и NO. NC замкнут в свободном положении; NO замыкается при нажатии."
    "ReedSwitch" -> "Геркон замыкается при приближении магнита. Сам датчик не питает нагрузку."
    "FloatSwitch" -> "Поплавок переключает контакт при изменении уровня. Здесь низкий уровень соединяет C–NC, высокий — C–NO."
    "ThermalNC" -> "При перегреве контакт размыкается. После устранения причины требуется ручной возврат; температура в этой модели не рассчитывается."
    "EmergencyStopNC" -> "Нажатие размыкает NC-контакт и фиксирует кнопку. Разблокировка возвращает контакт, а повторный пуск должен быть отдельным действием."
    "Potentiometer" -> "Между краями 1 и 2 — полное сопротивление. Ползунок W делит его на два участка. Подключённая нагрузка меняет выходное напряжение."
    "DoublePoleSwitch" -> "Один привод одновременно переключает две электрически отдельные цепи: 1–2 и 3–4. Между полюсами соединения нет."
    "IlluminatedButton24" -> "Кнопка 1–2 и лампа X1–X2 — отдельные цепи. Нажатие само по себе не включает лампу: ей нужно своё подключение питания."
    "Socket230" -> "L — фазный контакт, N — нейтраль, PE — защитный контакт. Они не соединены внутри розетки; сама розетка не является нагрузкой."
    "EarthBusbar" -> "Все четыре контакта этой шины соединены. К PE подключают защитные проводники; его не используют вместо рабочего N."
    "NeutralBusbar" -> "Все четыре контакта этой шины соединены. Шина N распределяет нейтраль; отдельная шина PE выполняет другую роль."
    "Heater230" -> "Резистивный нагреватель потребляет электрическую мощность. Состояние показывает включение нагрева, а не температуру и скорость остывания."
    else -> null
}
