/*
 * Returns a title, body and hint note for a lesson by checking cases in a fixed order. Diagnosis
 * mode comes first. Next come lessons whose transfer variant starts from the same document id.
 * Then comes a lookup by module id, and module M07 is refined further by a keyword search of the
 * lesson's objective and prompt. Each call builds a new note and keeps no state. Only the
 * same-document case assembles its text from the lesson's own fields. Every other case returns
 * fixed texts.
 */
package ru.fenvovan.ui

import ru.fenvovan.content.LessonDefinition


/**
 * Holds the three texts of one note. Being a data class, two notes with the same title, body and
 * hint compare equal.
 */
data class TeachingNote(val title: String, val body: String, val hint: String)

// Builds the teaching note for a lesson: a diagnosis text, a text for lessons whose
// transfer variant starts from the same document, or the lesson's base concept.
object LessonTeaching {
    /**
     * The checks run in order and the first match returns. A DIAGNOSIS lesson gets the diagnosis
     * note even if its documents also match. Only lessons that pass both checks reach the module
     * lookup.
     */
    fun concept(lesson: LessonDefinition): TeachingNote {
        // The mode comparison is exact and case-sensitive, so "diagnosis" in lower case falls
        // through to the later checks.
        if (lesson.mode == "DIAGNOSIS") {
            return TeachingNote(
                "Подтвердите причину измерениями",
                "Одинаковый внешний признак может иметь несколько причин. Сначала сравните рабочий и неработающий режимы и сохраните измерения. Затем выберите причину, выключите питание и выполните ремонт. Проверка после ремонта должна подтвердить работу и отключение цепи.",
                "Начните с условия текущего задания: в нём указаны режимы и замеры для сравнения.",
            )
        }

        // Only the document ids are compared. Two separate document objects that share an id count
        // as the same starting document.
        if (lesson.initialDocument.id == lesson.transferVariant.initialDocument.id) {
            // The body joins the explanation rules with a blank line between them, and an empty
            // rule list gives an empty body. The hint keeps the prompt text before the first ". ",
            // trims trailing dots and adds one dot. For example, "Замкните цепь. Измерьте ток."
            // gives "Замкните цепь.". A prompt without ". " is kept whole, and an empty prompt
            // gives ".".
            return TeachingNote(
                lesson.objective,
                lesson.explanationRules.joinToString("\n\n"),
                "${lesson.learnerPrompt.substringBefore(". ").trimEnd('.')}.",
            )
        }

        // Reached only by non-diagnosis lessons whose transfer variant starts from a different
        // document id.
        return moduleConcept(lesson)
    }

    // Picks the teaching note for a lesson by its module id; unlisted modules get a general note.
    private fun moduleConcept(lesson: LessonDefinition): TeachingNote =
        when (lesson.moduleId) {
            "M01" -> TeachingNote(
                "Полный путь тока",
                "Для работы лампы нужен замкнутый путь от одного вывода источника через лампу к другому. Контакт — место подключения провода. Ток проходит через лампу, а напряжение измеряют между её выводами.",
                "Проследите оба провода от источника к лампе и обратно. Затем включите питание и посмотрите, светится ли лампа."
            )
            "M02" -> TeachingNote(
                "Контакты и положения переключателя",
                "Обычный выключатель замыкает или размыкает один путь. Переключающий контакт выбирает, какой выход соединён с общим. Работа цепи зависит от сочетания состояний всех её контактов.",
                "Меняйте одно управление за раз и прослеживайте получившийся путь. Сверяйте назначение контакта по его имени."
            )
            "M03" -> TeachingNote(
                "Последовательные и параллельные нагрузки",
                "При последовательном соединении путь проходит через нагрузки одну за другой. Параллельное соединение создаёт отдельные ветви между двумя общими узлами. Распределение тока и напряжения зависит от этих связей.",
                "Найдите общие узлы и отдельные ветви. Сравнивайте одинаковые величины при одном состоянии источника и выключателей."
            )
            "M04" -> TeachingNote(
                "Читать контакты в двух видах",
                "Монтаж и условная схема показывают одну электрическую цепь. Контакт сохраняет своё имя при повороте детали. Пересечение линий на экране не создаёт соединение без общего контакта.",
                "Выберите именованный контакт и найдите его в другом виде. Сравнивайте конечные контакты проводов."
            )
            "M05" -> TeachingNote(
                "Кнопка, катушка и контакт реле",
                "Состояние «в покое» означает отсутствие нажатия или управляющего воздействия. Катушка и управляемые ею контакты находятся в разных участках цепи. Чтобы понять работу реле, проследите, что происходит при нажатии кнопки, после её отпускания и по истечении задержки.",
                "Наблюдайте каждое действие отдельно. Сопоставляйте питание катушки, состояние связанного контакта и работу нагрузки."
            )
            "M06" -> TeachingNote(
                "Что именно измеряет прибор",
                "Напряжение относится к двум точкам, ток — к выбранной ветви. Выбор точек щупами задаёт измерение и не добавляет монтажный провод. Подключённый прибор сам может нагружать цепь; его влияние зависит от режима и гнезда.",
                "Сначала выберите величину, режим и гнездо. Для сопротивления и прозвонки выключите внешнее питание: прибор использует собственный тестовый источник."
            )
            "M07" -> acAndProtectionConcept(lesson)
            "M08" -> TeachingNote(
                "Как отличить возможные неисправности",
                "Лампа может не гореть из-за отсутствия питания, разрыва провода или самой лампы. Предположите причину и выберите замер, который поможет её проверить.",
                "Например, при обрыве лампы на её выводах может быть напряжение, а при отключённом источнике — нет. После ремонта снова проверьте цепь."
            )
            else -> TeachingNote(
                "Наблюдение и объяснение",
                "Работа цепи определяется её соединениями, параметрами и состоянием управления. Наблюдайте результат действий и измеряйте нужный участок.",
                "Измените одно положение выключателя или выполните один замер. Сравните результат с тем, что ожидали."
            )
        }

    // Picks the teaching note for a lesson about protective conductors, protection devices or AC voltage.
    private fun acAndProtectionConcept(lesson: LessonDefinition): TeachingNote {
        // Objective and prompt are joined with a space and lowercased, so the lowercase keywords
        // below match regardless of case. For example, "Роль PE" becomes "роль pe".
        val text = "${lesson.objective} ${lesson.learnerPrompt}".lowercase()
        // Branch order matters. "защитный проводник" contains the stem "защит", so checking the
        // protection keywords first would send conductor lessons to the protection note.
        return when {
            "защитный проводник" in text || "роль pe" in text -> TeachingNote(
                title = "Рабочий и защитный проводники",
                body = "Фаза и нейтраль образуют рабочий путь питания. Защитный проводник PE выполняет другую роль и имеет отдельный контакт. Имена проводников важнее их места на рисунке.",
                hint = "Проследите назначение каждого проводника от источника до нагрузки, сверяя подписи контактов."
            )
            // The keywords are stems checked as substrings, so inflected forms also match. For
            // example, "автомат" matches "автоматический" and "замыкани" matches "замыкания". A
            // single hit anywhere in the combined text is enough. If nothing hits, the lesson gets
            // the AC voltage note.
            listOf(
                "защит",
                "автомат",
                "перегруз",
                "замыкани",
                "плавк",
                "узо",
                "срабатыв"
            ).any(text::contains) -> TeachingNote(
                title = "Условие срабатывания защиты",
                body = "Защита разрывает цепь при заданных условиях. Одни условия зависят от величины тока, другие — от утечки или накопленного нагрева; время тоже влияет на результат.",
                hint = "Сопоставьте состояние до и после наблюдаемого события и запишите время. Перед восстановлением защиты устраните причину отключения."
            )
            else -> TeachingNote(
                title = "Действующее напряжение AC",
                body = "Действующее значение RMS характеризует нагрев резистивной нагрузки переменным током по сравнению с постоянным. Это характеристика напряжения за время, а не его значение в один момент.",
                hint = "Для источника переменного тока выберите режим V~. Поставьте щупы на два вывода нужной нагрузки."
            )
        }
    }
}
