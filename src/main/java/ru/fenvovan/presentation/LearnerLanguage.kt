/*
 * Gives presentation code one entry point for learner-facing wording: most members forward to
 * AssessmentLanguage, and counted adds number-dependent word forms.
 */
package ru.fenvovan.presentation

import ru.fenvovan.assessment.AssessmentLanguage
import ru.fenvovan.domain.CircuitDocument
import ru.fenvovan.domain.ComponentInstance
import ru.fenvovan.domain.MeterMode
import ru.fenvovan.domain.PinRef

object LearnerLanguage {
    fun referenceLabel(component: ComponentInstance): String =
        AssessmentLanguage.referenceLabel(component)

    /**
     * The last two digits are checked first so 11–14 take many, then the last digit: 21 gives one,
     * 23 gives few, 112 and 25 give many; negative counts keep a negative remainder and fall to
     * many.
     */
    fun counted(count: Int, one: String, few: String, many: String): String {
        val word = when {
            count % 100 in 11..14 -> many
            count % 10 == 1 -> one
            count % 10 in 2..4 -> few
            else -> many
        }
        return "$count $word"
    }

    fun componentName(document: CircuitDocument, id: String, showReference: Boolean = false): String =
        AssessmentLanguage.componentName(document, id, showReference)

    fun contactName(document: CircuitDocument, pin: PinRef): String =
        AssessmentLanguage.contactName(document, pin)

    fun modeName(mode: MeterMode): String = AssessmentLanguage.modeName(mode)

    fun controlStates(document: CircuitDocument, states: Map<String, Boolean>): String =
        AssessmentLanguage.controlStates(document, states)
}
