package ru.fenvovan.presentation

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import ru.fenvovan.assessment.AssessmentReport
import ru.fenvovan.assessment.MeasurementEvidence
import ru.fenvovan.content.LessonDefinition
import ru.fenvovan.content.TestScenario
import ru.fenvovan.data.StoredAttempt
import ru.fenvovan.data.newIdentifier
import ru.fenvovan.domain.CircuitDocument
import ru.fenvovan.domain.EditorHistory
import ru.fenvovan.domain.Measurement
import ru.fenvovan.domain.ModelProfile
import ru.fenvovan.simulation.SimulationState

public class WorkshopController : ViewModel() {
    private val mutable = MutableStateFlow(WorkshopState(CircuitDocument(), attemptId = newIdentifier()))
    public val state: StateFlow<WorkshopState> = mutable

    private var history = EditorHistory(CircuitDocument())
    private var desiredTime = 0.0
    private val completedAttemptIds: MutableSet<String> = linkedSetOf()
    private val attempts = MutableStateFlow<List<StoredAttempt>>(emptyList())

    // Tells whether a stored attempt was made on the transfer variant, or null when
    // the report and the circuit cannot tell the task and the variant apart.
    private fun legacyM11Variant(
        lesson: LessonDefinition,
        attempt: StoredAttempt,
        document: CircuitDocument,
    ): Boolean? {
        // Only a passed attempt's report is decoded; a failed attempt or an unreadable report
        // leaves it null, and the circuit comparison below decides.
        val report = attempt.reportJson?.takeIf {
            attempt.passed
        }?.let {
            runCatching {
                Json.decodeFromString(AssessmentReport.serializer(), it)
            }.getOrNull()
        }
        if (report?.passed == true) {
            // A passed report decides when its measurements prove only one of the two.
            val labels = report.observations.flatMap { it.measurements }
            val originalPassed = proves(labels, lesson.functionalTests)
            val transferPassed = proves(labels, lesson.transferVariant.scenarios)
            // When the measurements prove both scenario sets or neither, they cannot tell the
            // variants apart, so the circuit decides.
            if (originalPassed != transferPassed) return transferPassed
        }
        val components = document.components.associateBy { it.id }
        // An empty candidate never matches. Every candidate component must exist in the stored
        // circuit under the same id, with equal type, parameters and actuator. Extra stored
        // components are ignored.
        fun matches(candidate: CircuitDocument): Boolean = candidate
            .components
            .takeIf { it.isNotEmpty() }
            ?.all { expected ->
                components[expected.id]?.let {
                    it.typeId == expected.typeId &&
                        it.parameters == expected.parameters &&
                        it.actuatorId == expected.actuatorId
                } == true
            } == true
        val task = matches(lesson.initialDocument) || lesson.positiveFixtures.any(::matches)
        val variant = matches(lesson.transferVariant.initialDocument) || matches(lesson.transferVariant.document)
        // Null when the circuit matches both the task and the variant, or neither.
        return variant.takeIf { it != task }
    }


    private fun proves(
        candidate: List<Measurement>,
        scenarios: List<TestScenario>,
    ): Boolean {
        val requirements = MeasurementEvidence.requirements(scenarios)
        // An empty requirement set never proves anything, so such scenarios cannot decide the
        // variant.
        return requirements.isNotEmpty() && requirements.all { required ->
            candidate.any { MeasurementEvidence.matches(required, it) }
        }
    }

    private fun forkCompletedAttempt() {
        val current = state.value
        // Counted as completed if a report is showing, the id was marked completed here, or a
        // stored attempt with this id has a report or passed.
        val completed = current.report != null || current.attemptId in completedAttemptIds ||
            attempts.value.any { it.id == current.attemptId && (it.reportJson != null || it.passed) }
        if (!completed) return
        mutable.update {
            // A completed attempt keeps its identifier; further work continues under a new one.
            it.copy(
                report = null,
                attemptId = newIdentifier(),
            )
        }
    }

    private fun interactionAllowed(): Boolean =
        state.value.opening == null && state.value.lessonRestartNotice == null

    private fun canReplaceSession(): Boolean {
        val current = state.value

        // A new session must not replace a circuit that is still saving or failed to save.
        if (!current.saving && !current.saveFailed) return true

        reportError(
            if (current.saveFailed) {
                "Текущая схема не сохранена. Нажмите «Повторить сохранение», затем продолжите."
            } else {
                "Сохраняем текущую схему. Дождитесь завершения и повторите действие."
            },
        )

        return false
    }

    public fun startLesson(
        lesson: LessonDefinition,
        transfer: Boolean = false,
    ): Boolean {
        if (!canReplaceSession()) return false

        stop()
        desiredTime = 0.0
        val active = activeLesson(lesson, transfer)
        val document = active.initialDocument.copy(
            id = newIdentifier(),
            title = active.title,
        )
        // Inputs start from the fault case's first observability evidence, or empty when there is
        // none.
        val inputs = active.faultCase?.observabilityEvidence
            ?.firstOrNull()
            ?.initialControls
            ?: emptyMap()
        // Fresh history, so undo cannot return to the previous session's circuit.
        history = EditorHistory(document)
        mutable.value = WorkshopState(
            document = document,
            assignment = active,
            simulation = SimulationState(inputs),
            attemptId = newIdentifier(),
            transferVariantActive = transfer,
        )
        persist()
        return true
    }

    public fun newProject(profile: ModelProfile = ModelProfile.DC_RESISTIVE): Boolean {
        if (!canReplaceSession()) return false

        stop()
        desiredTime = 0.0
        val document = CircuitDocument(newIdentifier(), modelProfile = profile)
        history = EditorHistory(document)
        mutable.value = WorkshopState(
            document = document,
            attemptId = newIdentifier(),
        )
        persist()
        return true
    }

}
