/*
 * Works out which learner guidance a workshop screen shows from WorkshopState: which meter slot
 * matches an id, whether a tripped meter needs a fuse replacement, how long a timed reading must
 * wait, and which phase of a protection-trip experiment the learner is in. Most measurement and
 * diagnosis questions are forwarded to the assessment package. protectionExperimentStep does its
 * own work: it collects the lesson's fuse, breaker and RCD components, checks that a functional
 * test expects one to trip, then replays scenarios through expectedProtectionAtReading. No state
 * is kept between calls.
 */
package ru.fenvovan.presentation

import ru.fenvovan.assessment.AssessmentLanguage
import ru.fenvovan.assessment.Diagnosis
import ru.fenvovan.assessment.DiagnosticProbe
import ru.fenvovan.assessment.MeasurementEvidence
import ru.fenvovan.assessment.MeterFuseEvidence
import ru.fenvovan.assessment.RequiredMeasurement
import ru.fenvovan.assessment.TimedEvidence
import ru.fenvovan.content.LessonDefinition
import ru.fenvovan.content.StepKind
import ru.fenvovan.domain.CircuitDocument
import ru.fenvovan.domain.ComponentCatalog
import ru.fenvovan.domain.ElectricalModel
import ru.fenvovan.domain.Measurement

/** Shared learner guidance. */
object LessonGuidance {
    fun fuseRecovery(s: WorkshopState): MeterFuseEvidence? =
        s.lesson?.let { lesson ->
            MeterFuseEvidence.from(
                lesson, s.document.circuitRevision,
                s.measurements, s.events, s.runtime.tripped
            )
        }

    /**
     * Only slots 0 to 2 are checked; a slot's id comes from its connected meter, else its draft,
     * else "meter<slot>", so an empty slot 1 still matches "meter1"; null when nothing matches.
     */
    fun meterSlot(s: WorkshopState, id: String): Int? =
        (0..2).firstOrNull { slot ->
            val connection = s.connectedMeters[slot]
            val actualId = connection?.id ?: s.meterDrafts[slot]?.id ?: "meter$slot"
            actualId == id
        }

    /**
     * True whenever the active meter is tripped, except when the target expects FUSE_BLOWN, where
     * fuse evidence must exist and name the active meter.
     */
    fun needsMeterFuseReplacement(s: WorkshopState, target: RequiredMeasurement?): Boolean {
        if (s.activeMeterId !in s.runtime.tripped) return false
        if (target?.assertion?.expected == "FUSE_BLOWN") {
            val evidence = fuseRecovery(s)
            if (evidence?.meterId != s.activeMeterId) return false
        }
        return true
    }

    /**
     * Remaining seconds come from TimedEvidence, using timing rebuilt from the circuit revision,
     * current time, controls and events.
     */
    fun measurementWaitSeconds(s: WorkshopState, required: RequiredMeasurement): Double =
        TimedEvidence.remaining(
            required, s.runtime.timeSeconds,
            TimedEvidence.currentTiming(
                s.document.circuitRevision, s.runtime.timeSeconds,
                s.runtime.controls, s.events
            )
        )

    /**
     * Any used hint makes diagnosis guided; otherwise it is guided outside transfer mode unless
     * the lesson is M08-07 or M08-08, and a missing lesson counts as guided.
     */
    fun guidedDiagnosis(s: WorkshopState): Boolean =
        s.hints > 0 || (!s.transfer && s.lesson?.id !in setOf("M08-07", "M08-08"))

    fun diagnosticInstruction(s: WorkshopState, probe: DiagnosticProbe): String =
        buildString {
            append(if (probe.powerOn) "При включённом питании" else "При выключенном питании")
            append(" выберите режим «${LearnerLanguage.modeName(probe.mode)}». ")
            if (probe.controls.isNotEmpty()) {
                append(LearnerLanguage.controlStates(s.document, probe.controls)).append(". ")
            }
            append("Красный щуп — ${LearnerLanguage.contactName(s.document, probe.from)}, чёрный — ${LearnerLanguage.contactName(s.document, probe.to)}.")
        }

    /**
     * Returns null when the lesson is absent, lacks REQUIRE_MEASUREMENT, has no protection
     * devices, never expects one to trip, or the next reading is found in no scenario.
     */
    fun protectionExperimentStep(
        state: WorkshopState,
        pending: List<RequiredMeasurement>? = null
    ): ProtectionExperimentStep? {
        val lesson = state.lesson ?: return null
        if ("REQUIRE_MEASUREMENT" !in lesson.completionRules) return null
        // Devices come from the lesson's initial document, so components added later are ignored;
        // unknown type ids give a null model and are skipped.
        val protection = lesson.initialDocument.components.filter {
            ComponentCatalog.get(it.typeId)?.electricalModel in setOf(
                ElectricalModel.FUSE, ElectricalModel.BREAKER, ElectricalModel.RCD
            )
        }.map { it.id }.toSet()
        if (protection.isEmpty()) return null
        val expectsProtectionTrip = lesson.functionalTests.any { scenario ->
            scenario.steps.any {
                it.kind == StepKind.ASSERT_DEVICE_STATE &&
                    it.target in protection &&
                    it.expected == "TRIPPED"
            }
        }
        if (!expectsProtectionTrip) return null
        // Callers that already hold the pending list can pass it to avoid recomputing it.
        val pendingReadings = pending
            ?: pendingMeasurements(lesson, state.document, state.measurements)
        val reading = pendingReadings.firstOrNull()
            ?: return ProtectionExperimentStep.COMPLETE
        if (!reading.powerOn) return ProtectionExperimentStep.PREPARATION
        val expected = expectedProtectionAtReading(lesson, reading, protection)
            ?: return null
        return when {
            // A tripped device outside the expected set means a restart, e.g. a fuse tripped
            // before a reading that expects it closed; expected devices not yet tripped don't
            // trigger this.
            state.runtime.tripped.any { it in protection && it !in expected } ->
                ProtectionExperimentStep.RESTART
            expected.isEmpty() -> ProtectionExperimentStep.BEFORE_READING
            else -> ProtectionExperimentStep.AFTER_READING
        }
    }

    // Replays each scenario to find which protection devices should be tripped when the given reading is taken.
    private fun expectedProtectionAtReading(
        lesson: LessonDefinition,
        reading: RequiredMeasurement,
        protection: Set<String>
    ): Set<String>? = lesson.functionalTests.firstNotNullOfOrNull { scenario ->
        val requirements = MeasurementEvidence.requirements(listOf(scenario))
        // next indexes this scenario's requirements and advances only on ASSERT_MEASUREMENT steps
        // after a PLACE_PROBE, so the n-th probed assertion is compared with the n-th requirement.
        var next = 0
        var probed = false
        // Devices asserted TRIPPED are added and removed again on CLOSED, so the set reflects the
        // expected state at each step.
        val tripped = linkedSetOf<String>()
        for (step in scenario.steps) {
            when (step.kind) {
                StepKind.PLACE_PROBE -> probed = true
                StepKind.ASSERT_DEVICE_STATE -> if (step.target in protection) {
                    when (step.expected) {
                        "TRIPPED" -> tripped += step.target
                        "CLOSED" -> tripped -= step.target
                    }
                }
                StepKind.ASSERT_MEASUREMENT -> if (probed) {
                    // If F1 was asserted TRIPPED before the matching probed assertion, this
                    // returns {F1}; the first scenario containing the reading wins.
                    if (requirements.getOrNull(next++) == reading) return@firstNotNullOfOrNull tripped.toSet()
                }
                else -> Unit
            }
        }
        // Null moves firstNotNullOfOrNull on to the next scenario.
        null
    }

    fun pendingMeasurements(
        lesson: LessonDefinition,
        document: CircuitDocument,
        measurements: List<Measurement>
    ): List<RequiredMeasurement> =
        MeasurementEvidence.pendingMeasurements(lesson, document, measurements)

    fun hasDiagnosticObservations(
        lesson: LessonDefinition,
        document: CircuitDocument,
        measurements: List<Measurement>,
        repairRevision: Long? = null
    ): Boolean = Diagnosis.hasDiagnosticObservations(
        lesson, document, measurements, repairRevision
    )

    fun measurementInstruction(document: CircuitDocument, required: RequiredMeasurement): String =
        AssessmentLanguage.measurementInstruction(document, required)
}
