package ru.fenvovan.ui

import ru.fenvovan.content.LessonDefinition

// Builds the teaching note for a lesson: a diagnosis text, a text for lessons whose
// transfer variant starts from the same document, or the lesson's base concept.
object LessonTeaching {
    fun concept(lesson: LessonDefinition): TeachingNote {
        // This matches the exact string, so any other spelling or case falls through to the later
        // branches.
        if (lesson.mode == "DIAGNOSIS") {
            return TeachingNote(
                "Подтвердите причину измерениями",
                "Одинаковый внешний признак может иметь несколько причин. Сначала сравните рабочий и неработающий режимы и сохраните измерения. Затем выберите причину, выключите питание и выполните ремонт. Проверка после ремонта должна подтвердить работу и отключение цепи.",
                "Начните с условия текущего задания: в нём указаны режимы и замеры для сравнения.",
            )
        }

        if (lesson.initialDocument.id == lesson.transferVariant.initialDocument.id) {
            // The hint keeps only the prompt's first sentence, or the whole prompt if it has no ".
            // ", always ending in a single period: "Соберите цепь. Проверьте лампу." gives
            // "Соберите цепь."
            return TeachingNote(
                lesson.objective,
                lesson.explanationRules.joinToString("\n\n"),
                "${lesson.learnerPrompt.substringBefore(". ").trimEnd('.')}.",
            )
        }

        return baseConcept(lesson)
    }
}
