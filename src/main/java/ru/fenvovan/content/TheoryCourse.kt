/*
 * Builds the theory units once, on first access, and serves lookups of units, questions and a
 * question's owning unit through lazily built id maps. Lookups use getValue, so an unknown id
 * throws NoSuchElementException. The legacy question id is answered by a copy of the rounded case
 * rather than by a stored question. Lessons without an explicit override fall back by module
 * prefix: "M07-05" gives "T17", and an unlisted prefix gives "T01".
 */
package ru.fenvovan.content

import kotlin.text.substringBefore

object TheoryCourse {
    const val VERSION = 2

    val chapters = listOf(
        "Безопасный старт", "Расчёт и электротехника", "Домовая сеть", "Кабель и монтаж",
        "Защитные меры", "Бытовые цепи", "Проверка и диагностика", "Комплексная работа"
    )

    /**
     * Joins the foundation and residential units in that order and passes them through
     * withCompetencyCases before anything is indexed.
     */
    val units: List<TheoryUnit> by lazy {
        withCompetencyCases(foundationTheoryUnits() + residentialTheoryUnits())
    }
    /**
     * associateBy keeps the last unit when an id repeats.
     */
    private val unitIndex: Map<String, TheoryUnit> by lazy { units.associateBy { it.id } }
    private val questionIndex: Map<String, TheoryQuestion> by lazy {
        units.flatMap { it.questions }.associateBy { it.id }
    }
    private val ownerIndex: Map<String, TheoryUnit> by lazy {
        // Maps each question id to the unit that contains it; if a question id repeats, toMap
        // keeps the later pair.
        units.flatMap { unit -> unit.questions.map { it.id to unit } }.toMap()
    }

    fun unit(id: String): TheoryUnit = unitIndex.getValue(id)

    // The legacy id resolves to the rounded case with the earlier expected value and tolerance.
    private val priorQuestion: TheoryQuestion by lazy {
        // If the rounded case is absent, getValue throws on the first access.
        questionIndex.getValue(roundedCurrentCase).copy(
            id = priorCurrentCase,
            numeric = TheoryNumeric(3.26, "А", 0.015)
        )
    }

    private const val priorCurrentCase = "T29-apply-case-2"
    private const val roundedCurrentCase = "T29-apply-case-2-rounded"

    fun question(id: String): TheoryQuestion {
        if (id == priorCurrentCase) return priorQuestion
        return questionIndex.getValue(id)
    }

    /**
     * The legacy id has no entry of its own, so its owner is looked up under the rounded case.
     */
    fun owner(questionId: String): TheoryUnit =
        ownerIndex.getValue(if (questionId == priorCurrentCase) roundedCurrentCase else questionId)

    // Explicit lesson overrides first, then a fallback by module prefix.
    fun unitForLesson(lessonId: String): TheoryUnit = unit(when (lessonId) {
        "M01-04" -> "T25"; "M01-05" -> "T05"; "M03-04" -> "T07"; "M04-02" -> "T15"
        "M05-05" -> "T24"; "M05-08" -> "T24"; "M06-05" -> "T26"; "M06-06" -> "T26"
        "M07-01" -> "T08"; "M07-02" -> "T08"; "M07-03" -> "T11"; "M07-07" -> "T18"
        "M09-05" -> "T24"; "M09-08" -> "T24"; "M10-01" -> "T22"; "M10-02" -> "T11"
        "M10-04" -> "T07"; "M10-05" -> "T14"; "M10-06" -> "T18"; "M10-07" -> "T22"
        "M10-08" -> "T29"; "M11-07" -> "T25"
        else -> when (lessonId.substringBefore('-')) {
            "M01" -> "T03"; "M02" -> "T21"; "M03" -> "T06"; "M04" -> "T10"
            "M05" -> "T21"; "M06" -> "T25"; "M07" -> "T17"; "M08" -> "T28"
            "M09" -> "T21"; "M10" -> "T11"; "M11" -> "T05"; else -> "T01"
        }
    })
}
