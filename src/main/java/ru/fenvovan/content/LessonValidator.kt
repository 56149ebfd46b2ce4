/*
 * Checks an authored lesson definition and collects readable problem messages rather than stopping
 * at the first one. The validate method runs a fixed series of independent field checks. It then
 * passes every circuit document (initial, transfer and both fixture lists) through
 * validateDocument, prefixing each message with that document's id. validateScenarios then checks
 * the scenarios, including fault-case evidence, against a reference circuit so that controls,
 * probe pins and targets resolve. An empty result means no findings.
 */
package ru.fenvovan.content

import ru.fenvovan.domain.CircuitDocument
import ru.fenvovan.domain.ComponentCatalog
import ru.fenvovan.domain.validateDocument

/**
 * Authoring-time verification of a lesson definition; returns the list of findings.
 */
object LessonValidator {
    /**
     * Each check appends at most one message, so one bad field yields one finding. The exception
     * is validateScenarios and the document loop, which can add one message per offending item.
     */
    fun validate(lesson: LessonDefinition): List<String> {
        val issues = mutableListOf<String>()
        // The id must match the whole pattern: "M03-05" passes, while "M12-01" or "M03-09" is
        // reported.
        if (!Regex("M(?:0[1-9]|1[01])-0[1-8]").matches(lesson.id)) issues += "Unknown lesson id ${lesson.id}"
        // The module id must equal the id's text before the first dash, so lesson "M03-05" needs
        // moduleId "M03".
        if (lesson.moduleId != lesson.id.substringBefore('-') || lesson.mode !in setOf("PRACTICE", "TRANSFER", "DIAGNOSIS")) issues += "Invalid module or lesson mode"
        if (lesson.behaviorRule !in setOf("SCENARIOS", "EACH_CONTROL_TOGGLES", "EITHER_THROW_ORDER")) issues += "Unknown behavior rule"
        if (lesson.initialDocument.modelProfile != lesson.modelProfile) issues += "Initial model profile differs from lesson"
        // NaN or infinite bounds fail the isFinite test, and equal bounds such as 5.0..5.0 are
        // accepted.
        if (lesson.allowedParameterRanges.any { (_, r) -> !r.minimum.isFinite() || !r.maximum.isFinite() || r.minimum > r.maximum }) issues += "Invalid authored parameter range"
        if (lesson.completionRules.any { it !in setOf("REQUIRE_PREDICTION", "REQUIRE_MEASUREMENT", "REQUIRE_HYPOTHESIS", "REQUIRE_REPAIR") }) issues += "Unknown completion rule"
        if (lesson.transferVariant.completionRules.any { it !in setOf("REQUIRE_PREDICTION", "REQUIRE_MEASUREMENT", "REQUIRE_HYPOTHESIS", "REQUIRE_REPAIR") }) issues += "Unknown transfer completion rule"
        if (lesson.transferVariant.document.modelProfile != lesson.modelProfile || lesson.transferVariant.initialDocument.modelProfile != lesson.modelProfile) issues += "Transfer model profile differs from lesson"
        if (lesson.version < 1 || lesson.title.isBlank() || lesson.objective.isBlank() || lesson.learnerPrompt.isBlank()) issues += "Missing authored instruction"
        if (lesson.hintLevels.size < 3 || lesson.hintLevels.any(String::isBlank)) issues += "Three meaningful hint levels required"
        // An empty test list is flagged, as is any test none of whose step kinds has a name
        // beginning with "ASSERT".
        if (lesson.functionalTests.isEmpty() || lesson.functionalTests.any { test -> test.steps.none { it.kind.name.startsWith("ASSERT") } }) issues += "Scenario without observation"
        if (lesson.positiveFixtures.isEmpty() || lesson.negativeFixtures.isEmpty()) issues += "Physical fixtures required"
        if (lesson.availableComponents.any { ComponentCatalog.get(it) == null }) issues += "Unknown available type"
        if (lesson.transferVariant.availableComponents.orEmpty().any { ComponentCatalog.get(it) == null }) issues += "Unknown transfer type"
        if (lesson.transferVariant.behaviorRule != null && lesson.transferVariant.behaviorRule !in setOf("SCENARIOS", "EACH_CONTROL_TOGGLES", "EITHER_THROW_ORDER")) issues += "Unknown transfer behavior rule"
        val transferHints = lesson.transferVariant.hintLevels
        if (transferHints != null && (transferHints.size < 3 || transferHints.any(String::isBlank))) issues += "Three transfer hints required"
        if (lesson.transferVariant.allowedParameterRanges.orEmpty().any { (_, r) -> !r.minimum.isFinite() || !r.maximum.isFinite() || r.minimum > r.maximum }) issues += "Invalid transfer parameter range"
        (listOf(lesson.initialDocument, lesson.transferVariant.document, lesson.transferVariant.initialDocument) + lesson.positiveFixtures + lesson.negativeFixtures).forEach { document ->
            validateDocument(document).forEach { issues += "${document.id}: ${it.message}" }
        }
        // Lesson scenarios are checked against the first positive fixture, if any.
        lesson.positiveFixtures.firstOrNull()?.let { validateScenarios(issues, it, lesson.functionalTests + lesson.faultCase.orEmptyScenarios()) }
        // Transfer scenarios are checked against the transfer document. When the transfer variant
        // has no fault case of its own, the lesson's fault case evidence is checked there too.
        validateScenarios(issues, lesson.transferVariant.document, lesson.transferVariant.scenarios + (lesson.transferVariant.faultCase ?: lesson.faultCase).orEmptyScenarios())
        // Step times must be finite and not negative. Absent bounds are allowed, but present ones
        // must be finite, and minimum 2.0 with maximum 1.0 is reported.
        val invalidBounds = (lesson.functionalTests + lesson.transferVariant.scenarios + lesson.faultCase.orEmptyScenarios() + (lesson.transferVariant.faultCase ?: lesson.faultCase).orEmptyScenarios()).any { scenario ->
            scenario.steps.any { step ->
                !step.seconds.isFinite() || step.seconds < 0.0 || step.minimum?.isFinite() == false || step.maximum?.isFinite() == false || step.minimum != null && step.maximum != null && step.minimum > step.maximum
            }
        }
        if (invalidBounds) issues += "Invalid numeric scenario bounds"
        // Only the SCENARIOS rule may be used with more than 12 controls.
        if (lesson.controlIds.size > 12 && lesson.behaviorRule != "SCENARIOS") issues += "Exhaustive behavior exceeds 12 controls"
        // Diagnosis lessons need a fault case with both hypotheses and evidence, and the transfer
        // check below falls back to the same case.
        if (lesson.mode == "DIAGNOSIS" && (lesson.faultCase == null || lesson.faultCase.supportedHypotheses.isEmpty() || lesson.faultCase.observabilityEvidence.isEmpty())) issues += "Diagnosis needs observable hypotheses"
        val transferFaultCase = lesson.transferVariant.faultCase ?: lesson.faultCase
        if (lesson.mode == "DIAGNOSIS" && (transferFaultCase == null || transferFaultCase.supportedHypotheses.isEmpty() || transferFaultCase.observabilityEvidence.isEmpty())) {
            issues += "Transfer diagnosis needs observable hypotheses"
        }
        return issues
    }

    /**
     * Appends directly to the caller's list. A pin or control that is missing from several steps
     * produces one message per occurrence.
     */
    private fun validateScenarios(issues: MutableList<String>, document: CircuitDocument, scenarios: List<TestScenario>) {
        scenarios.forEach { scenario ->
            scenario.initialControls.keys.forEach { if (document.component(it) == null) issues += "Unknown control $it" }
            scenario.steps.forEach { step ->
                if (step.from != null && !document.hasPin(step.from)) issues += "Dangling probe ${step.from}"
                if (step.to != null && !document.hasPin(step.to)) issues += "Dangling probe ${step.to}"
                // Steps with an empty target are skipped. ASSERT_MEASUREMENT targets are exempt
                // from the component lookup.
                if (step.target.isNotEmpty() && step.kind != StepKind.ASSERT_MEASUREMENT && document.component(step.target) == null)
                    issues += "Unknown scenario target ${step.target}"
            }
        }
    }

    /**
     * Treats a fault case's observability evidence as extra scenarios, and a null fault case
     * contributes none.
     */
    private fun FaultCase?.orEmptyScenarios() = this?.observabilityEvidence.orEmpty()
}
