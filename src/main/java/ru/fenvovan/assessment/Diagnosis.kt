/*
 * Connects a lesson's fault case to the simulator and judges a learner's diagnosis. fault turns
 * the case into a FaultInstance, and observe runs each observability scenario with that fault
 * injected into a candidate circuit. confirms needs both a hypothesis in an accepted category and
 * every distinct required measurement. progress counts which requirements are already met and
 * proposes the next probe. faultReadings narrows measurements to a single circuit revision before
 * matching.
 */
package ru.fenvovan.assessment

import ru.fenvovan.content.LessonDefinition
import ru.fenvovan.domain.CircuitDocument
import ru.fenvovan.domain.Measurement
import ru.fenvovan.simulation.DefaultSimulationEngine
import ru.fenvovan.simulation.FaultInstance
import ru.fenvovan.simulation.FaultKind
import ru.fenvovan.simulation.SimulationEngine

object Diagnosis {
    /**
     * A lesson without a fault case gives null. FaultKind.valueOf throws IllegalArgumentException
     * for a kind string that is not an enum name.
     */
    fun fault(lesson: LessonDefinition): FaultInstance? = lesson.faultCase?.let {
        FaultInstance(FaultKind.valueOf(it.kind), it.target, seed = it.seed)
    }

    fun observe(
        lesson: LessonDefinition,
        candidate: CircuitDocument,
        simulation: SimulationEngine = DefaultSimulationEngine(),
    ): List<ScenarioObservation> {
        // With no fault case the result is an empty list, and the !! below relies on this early
        // return.
        val instance = fault(lesson) ?: return emptyList()
        return lesson.faultCase!!.observabilityEvidence.map { scenario ->
            ScenarioRunner(simulation).run(candidate, scenario, listOf(instance))
        }
    }

    /**
     * An exact entry in supportedHypotheses is accepted directly. Otherwise the hypothesis is
     * resolved to an option id that must fall in the category set for the fault kind. Unknown
     * hypotheses and lessons without a fault give false.
     */
    private fun categoryMatches(lesson: LessonDefinition, hypothesis: String): Boolean {
        val fault = lesson.faultCase ?: return false
        if (hypothesis in fault.supportedHypotheses) return true
        val selected = Hypotheses.option(hypothesis)?.id ?: return false
        return selected in when (FaultKind.valueOf(fault.kind)) {
            FaultKind.OPEN_WIRE -> setOf("OPEN")
            FaultKind.HIGH_RESISTANCE -> setOf("POOR_CONTACT")
            FaultKind.OPEN_COMPONENT -> {
                val component = lesson.initialDocument.component(fault.target)
                // An open component whose type starts with "Lamp" accepts either LAMP or OPEN,
                // while other components accept only OPEN.
                if (component?.typeId?.startsWith("Lamp") == true) setOf("LAMP", "OPEN") else setOf("OPEN")
            }
            FaultKind.COIL_OPEN -> setOf("COIL", "OPEN")
            // A stuck-open SPDT also accepts COMMON_CONTACT, looked up by target in the lesson's
            // initial document.
            FaultKind.STUCK_OPEN -> if (lesson.initialDocument.component(fault.target)?.typeId == "SPDT") {
                setOf("COMMON_CONTACT", "OPEN")
            } else setOf("OPEN")
            FaultKind.STUCK_CLOSED,
            FaultKind.BYPASS_COMPONENT -> setOf("CLOSED_PATH")
        }
    }

    fun confirms(lesson: LessonDefinition, hypothesis: String, measurements: List<Measurement>): Boolean =
        categoryMatches(lesson, hypothesis) && matchesObservations(lesson, measurements)

    /**
     * This is always false for lessons whose mode is not DIAGNOSIS, whatever was measured.
     */
    fun hasDiagnosticObservations(
        lesson: LessonDefinition,
        document: CircuitDocument,
        measurements: List<Measurement>,
        repairRevision: Long? = null,
    ): Boolean = lesson.mode == "DIAGNOSIS" && matchesObservations(lesson, faultReadings(document, measurements, repairRevision))

    // Readings taken on the revision just before the repair, or on the current revision when no repair was made.
    fun faultReadings(
        document: CircuitDocument,
        measurements: List<Measurement>,
        repairRevision: Long? = null,
    ): List<Measurement> = measurements.filter { it.circuitRevision == (repairRevision?.minus(1L) ?: document.circuitRevision) }

    /**
     * For example, with three distinct requirements and one matched, saved is 1, total is 3 and
     * next is the first unmet requirement in list order. requireNotNull throws if that requirement
     * lacks from or to.
     */
    fun progress(lesson: LessonDefinition, measurements: List<Measurement>): DiagnosticProgress {
        val requirements = MeasurementEvidence.requirements(lesson.faultCase?.observabilityEvidence.orEmpty()).distinct()
        val missing = requirements.filterNot { requirement -> measurements.any { MeasurementEvidence.matches(requirement, it) } }
        val next = missing.firstOrNull()
        return DiagnosticProgress(
            saved = requirements.size - missing.size,
            total = requirements.size,
            next = next?.let { DiagnosticProbe(it.mode, requireNotNull(it.from), requireNotNull(it.to), it.powerOn, it.controls) },
        )
    }

    /**
     * Empty input gives false. A lesson with zero requirements has total 0 and also gives false,
     * so success never comes from having nothing to match.
     */
    private fun matchesObservations(lesson: LessonDefinition, measurements: List<Measurement>): Boolean {
        if (measurements.isEmpty()) return false
        val progress = progress(lesson, measurements)
        return progress.total > 0 && progress.saved == progress.total
    }
}
