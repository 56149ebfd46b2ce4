package ru.fenvovan.content

import kotlinx.serialization.Serializable
import ru.fenvovan.domain.TheoryStage

/**
 * Вопрос теоретического цикла. Две формы: [options] (статический список,
 * [correctOptionId]) либо [numeric] (поле ввода числа). Какой формы вопрос,
 * опознаётся по полю [numeric]/[options].
 *
 * [safetyCritical] и [introducedInVersion] — разметка вопроса; по умолчанию
 * вопрос не критичен для безопасности и появился в версии 1.
 *
 * [competencyCase] — служебная метка вопроса Кейса компетентности.
 */
@Serializable
data class TheoryQuestion(
    val id: String,
    val stage: TheoryStage,
    val prompt: String,
    val options: List<TheoryOption> = emptyList(),
    val correctOptionId: String = "",
    val numeric: TheoryNumeric? = null,
    val explanation: String,
    val safetyCritical: Boolean = false,
    val introducedInVersion: Int = 1,
    val competencyCase: Boolean = false,
)
