/*
 * Checks a whole lesson pack by running every lesson's fixtures through one RealAssessmentEngine
 * and collecting readable failure strings instead of stopping at the first problem. For each
 * lesson it runs static validation and expects positive fixtures to pass and negative ones to
 * fail. It checks that the starter documents of both the base and the transfer variant do not
 * grant credit without learner work. It feeds the engine's own measurements back in to confirm
 * that completion can be reached, and lessons with a fault case also go through Diagnosis.observe.
 * The cancelled callback is passed into every evaluation and is also polled between lessons.
 */
package ru.fenvovan.assessment

import ru.fenvovan.content.Course
import ru.fenvovan.content.LessonDefinition
import ru.fenvovan.content.LessonValidator
import ru.fenvovan.content.forTransfer

object ContentPackValidator {
    fun validate(
        lessons: List<LessonDefinition> = Course.lessons,
        cancelled: () -> Boolean = { false },
    ): PackValidationReport {
        val failures = mutableListOf<String>()
        val engine = RealAssessmentEngine()
        var evaluated = 0
        // Flags a starter only when it passes physically and validateEvidence also finds no
        // problem with empty LearnerEvidence, since only both together mean free credit. It
        // returns the report so the transfer branch can reuse it.
        fun checkInitial(definition: LessonDefinition, label: String): AssessmentReport {
            val report = engine.evaluatePhysical(definition, definition.initialDocument, cancelled)
            evaluated++
            if (report.passed && engine.validateEvidence(definition, definition.initialDocument, LearnerEvidence()).isEmpty()) {
                failures += "${definition.id} $label initial: starter grants credit without learner work"
            }
            return report
        }
        val declared = Course.modules.flatMap { it.lessonIds }.toSet()
        val actual = lessons.map { it.id }
        // Set equality alone misses repeats: lessons [a, a, b] against declared {a, b} have equal
        // sets, but the sizes 3 and 2 differ, so the size test catches the duplicate.
        if (actual.toSet() != declared || lessons.size != declared.size) {
            failures += "Курс должен содержать все уроки зарегистрированных модулей без пропусков и повторов"
        }
        lessons.forEach { definition ->
            if (cancelled()) return PackValidationReport(lessons.size, evaluated, failures + "Валидация отменена")
            LessonValidator.validate(definition).forEach { failures += "${definition.id}: $it" }
            definition.positiveFixtures.forEachIndexed { index, document ->
                val report = engine.evaluatePhysical(definition, document, cancelled)
                evaluated++
                if (!report.passed) failures += "${definition.id} positive[$index]: ${report.summary}"
                // The evidence is rebuilt from the report's own measurements and practice events.
                // If validateEvidence still rejects it, the fixture passes physically but no
                // learner could complete it.
                if (definition.mode != "DIAGNOSIS") {
                    val evidence = LearnerEvidence(
                        measurements = report.observations.flatMap { it.measurements },
                        events = report.observations.flatMap { it.practiceEvents },
                    )
                    engine.validateEvidence(definition, document, evidence).forEach {
                        failures += "${definition.id} positive[$index] impossible completion evidence: $it"
                    }
                }
            }
            definition.negativeFixtures.forEachIndexed { index, document ->
                val report = engine.evaluatePhysical(definition, document, cancelled)
                evaluated++
                if (report.passed) failures += "${definition.id} negative[$index]: ошибочный fixture прошёл"
            }
            // The base starter's report is not used further; only the failures that checkInitial
            // adds count.
            checkInitial(definition, "base")
            val transfer = definition.forTransfer()
            // The transfer definition is judged against the variant's document, while checkInitial
            // below evaluates the transfer definition's own initial document.
            val report = engine.evaluatePhysical(transfer, definition.transferVariant.document, cancelled)
            evaluated++
            val initialReport = checkInitial(transfer, "transfer")
            // When the variant demands a rebuild, a starter that already passes physically is a
            // failure even if missing evidence would block credit.
            if (definition.transferVariant.requiresRebuild && initialReport.passed) {
                failures += "${definition.id} transfer initial: construction already passes before learner work"
            }
            if (!report.passed) failures += "${definition.id} transfer: ${report.summary}"
            if (definition.mode != "DIAGNOSIS") {
                val evidence = LearnerEvidence(
                    measurements = report.observations.flatMap { it.measurements },
                    events = report.observations.flatMap { it.practiceEvents },
                )
                engine.validateEvidence(transfer, definition.transferVariant.document, evidence).forEach {
                    failures += "${definition.id} transfer impossible completion evidence: $it"
                }
            }
            // Only variants with a fault case get here. first() throws NoSuchElementException if
            // such a variant has no positive fixture.
            listOf("base" to definition, "transfer" to transfer).filter { it.second.faultCase != null }.forEach { (label, candidate) ->
                val healthy = candidate.positiveFixtures.first()
                val observations = Diagnosis.observe(candidate, healthy)
                // Each observed scenario counts as one evaluation.
                evaluated += observations.size
                // The repair is simulated by bumping the revision. For example, healthy revision 5
                // becomes repaired revision 6, so Diagnosis.faultReadings looks for readings at
                // revision 5, the healthy document's revision.
                val repaired = healthy.copy(circuitRevision = healthy.circuitRevision + 1L)
                val evidence = LearnerEvidence(
                    measurements = observations.flatMap { it.measurements },
                    hypothesis = candidate.faultCase!!.supportedHypotheses.first(),
                    repaired = true,
                    repairRevision = repaired.circuitRevision,
                )
                engine.validateEvidence(candidate, repaired, evidence).forEach {
                    failures += "${definition.id} $label impossible diagnostic completion evidence: $it"
                }
                // Each failing scenario is reported with its failed assertions and its failure
                // text, if any.
                observations.filter { !it.passed }.forEach { observation ->
                    failures += "${definition.id} $label fault observation ${observation.title}: ${observation.assertions.filterNot { it.passed }} ${observation.failure.orEmpty()}"
                }
            }
        }
        return PackValidationReport(lessons.size, evaluated, failures)
    }
}
