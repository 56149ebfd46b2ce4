package ru.fenvovan.ui

import ru.fenvovan.content.LessonDefinition

class LessonTeaching {

    // Picks the teaching note for a lesson about protective conductors, protection devices or AC voltage.
    private fun acAndProtectionConcept(lesson: LessonDefinition): TeachingNote {
        // Both fields are joined with a space so a word ending one field cannot fuse with the
        // next, and lowercased so the matching ignores case.
        val text = "${lesson.objective} ${lesson.learnerPrompt}".lowercase()
        // Order matters: the PE phrase contains the stem "защит", so it must be checked before the
        // stem list. Text matching nothing, even blank text, gets the AC voltage note.
        return when {
            "защитный проводник" in text || "роль pe" in text -> TeachingNote(
                title = "Рабочий и защитный проводники",
                body = "Фаза и нейтраль образуют рабочий путь питания. Защитный проводник PE выполняет другую роль и имеет отдельный контакт. Имена проводников важнее их места на рисунке.",
                hint = "Проследите назначение каждого проводника от источника до нагрузки, сверяя подписи контактов."
            )
            // These are word stems, so any inflected form matches, and one hit is enough.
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
