package ru.fenvovan.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import ru.fenvovan.assessment.TimedEvidence
import ru.fenvovan.content.Course
import ru.fenvovan.content.acceptsSavedCondition
import ru.fenvovan.data.ProjectRepository
import ru.fenvovan.data.ProjectSummary
import ru.fenvovan.data.newIdentifier
import ru.fenvovan.domain.ComponentCatalog
import ru.fenvovan.domain.EditorHistory
import ru.fenvovan.domain.ElectricalModel
import ru.fenvovan.domain.MeterMode
import ru.fenvovan.simulation.MeterJack
import ru.fenvovan.simulation.SimulationState

class WorkshopController(val repository: ProjectRepository) : ViewModel() {

    private val mutable = MutableStateFlow(WorkshopState())
    private val completedAttemptIds = mutableSetOf<String>()
    private val deletedProjectIds = mutableSetOf<String>()
    private var history: EditorHistory? = null
    private var desiredTime = 0.0
    private val projects = MutableStateFlow(emptyList<ProjectSummary>())

    private var generation = 0L
    private var openJob: Job? = null

    fun openProject(id: String): Boolean {
        // When the session cannot be replaced, nothing is stopped and false is returned.
        if (!canReplaceSession()) return false
        stop()
        val requested = generation
        mutable.update { it.copy(opening = ProjectOpening(id, projects.value.firstOrNull { item -> item.id == id }?.title)) }
        openJob = viewModelScope.launch {
            try {
                val opened = repository.open(id)
                val snapshot = opened.snapshot
                val attempts = repository.attempts()
                val active = snapshot.activeAttemptId?.let { target -> attempts.firstOrNull { it.id == target } }
                val events = active?.events
                // Everything above this check can suspend. If generation changed since launch, the
                // result is discarded so a stale open never overwrites a newer session.
                if (requested != generation) return@launch
                deletedProjectIds.remove(id)
                val lesson = snapshot.lessonId?.let { target -> Course.lessons.firstOrNull { it.id == target } }
                // Unreadable instrument JSON becomes null, which produces the damaged-instruments
                // notice below.
                val instrument = snapshot.instrumentStateJson?.let { encoded ->
                    runCatching { Json.decodeFromString<InstrumentSession>(encoded) }.getOrNull()
                }
                val savedTransfer = instrument?.alternateVariant
                val savedVersion = instrument?.lessonVersion ?: active?.lessonVersion
                val resultVariant = savedTransfer ?: active?.transfer
                val conditionChanged = lesson != null && !acceptsSavedCondition(lesson, savedVersion, resultVariant)
                // This legacy case applies only to these lessons, when the attempt records a
                // transfer but the instrument state stores no variant. The variant is recomputed,
                // and a null result counts as ambiguous.
                val conflictingLegacy = savedTransfer == null && active != null && active.transfer &&
                    lesson?.id in setOf("M08-07", "M08-08", "M11-08")
                val legacyVariant = if (conflictingLegacy) {
                    requireNotNull(lesson)
                    requireNotNull(active)
                    if (lesson.id == "M11-08") legacyM11Variant(lesson, active, snapshot.document)
                    else legacyInvestigationVariant(lesson, active.seed)
                } else null
                val ambiguousLegacy = conflictingLegacy && legacyVariant == null
                // Order matters: a changed condition with no saved version gets its own notice,
                // and it takes priority over the ambiguous-legacy notice.
                val conditionNotice = when {
                    conditionChanged && savedVersion == null ->
                        "Не удалось подтвердить сохранённое условие. Ваша схема и история сохранены. Начните отдельную попытку по текущему условию."
                    conditionChanged ->
                        "Условие задания изменилось. Ваша прежняя схема и результаты сохранены. Для нового условия начните отдельную попытку."
                    ambiguousLegacy ->
                        "Не удалось однозначно определить сохранённый вариант задания. Ваша схема и история сохранены. Начните отдельную попытку по текущему условию."
                    else -> null
                }
                // A changed condition always reopens the base variant, whatever variant was saved.
                val transferred = when {
                    conditionChanged -> false
                    savedTransfer != null -> savedTransfer
                    conflictingLegacy -> legacyVariant ?: false
                    else -> active?.transfer ?: false
                }
                val activeLesson = lesson?.let { activeLesson(it, transferred) }
                // A lesson with no matching attempt means its help history is gone.
                // solutionRevealed then defaults to true for this case.
                val deletedHistory = activeLesson != null && active == null
                // A meter slot survives only if its index is 0..2, both probe pins still exist,
                // its range is finite and positive, and its id does not collide with a document
                // component. distinctBy then keeps only the first slot for each meter id.
                val restoredMeters = instrument?.meters.orEmpty().filter { (index, entry) ->
                    index in 0 until 3 &&
                        snapshot.document.hasPin(entry.from) &&
                        snapshot.document.hasPin(entry.to) &&
                        entry.range.isFinite() &&
                        entry.range > 0 &&
                        snapshot.document.component(entry.id) == null
                }.entries.distinctBy { it.value.id }.associate { it.key to it.value }
                val rawDrafts = instrument?.drafts.orEmpty()
                // Drafts outside slots 0..2 are dropped. A draft whose pin no longer exists keeps
                // its other settings with that end set to null.
                val restoredDrafts = rawDrafts.filterKeys { it in 0 until 3 }
                    .mapValues { (_, draft) ->
                        draft.copy(
                            from = draft.from?.takeIf { snapshot.document.hasPin(it) },
                            to = draft.to?.takeIf { snapshot.document.hasPin(it) },
                        )
                    }
                val protectedIds = snapshot.document.components.filter {
                    ComponentCatalog.get(it.typeId)?.electricalModel in setOf(
                        ElectricalModel.FUSE, ElectricalModel.BREAKER, ElectricalModel.RCD,
                    )
                }.map { it.id }.toSet()
                // Tripped and heat entries are kept only for protection devices and restored meter
                // or draft ids. Heat must also be finite and non-negative.
                val validProtectionIds = protectedIds + restoredMeters.values.map { it.id }
                val validComponentIds = validProtectionIds + restoredDrafts.values.map { it.id }
                // An out-of-range slot is clamped, for example 5 becomes 2 and -1 becomes 0.
                val restoredSlot = instrument?.activeSlot?.coerceIn(0, 2) ?: 0
                val activeSavedMeter = restoredMeters[restoredSlot]
                val activeSavedDraft = restoredDrafts[restoredSlot]
                // Takes the newest marker, so "repair-revision:12" gives 12. A non-numeric suffix
                // gives null.
                val repairRevision = events?.lastOrNull { it.startsWith("repair-revision:") }?.substringAfter(":")?.toLongOrNull()
                // A completed attempt is recorded, and the session gets a fresh attempt id instead
                // of reusing it.
                val reportReceived = active != null && (active.reportJson != null || active.passed)
                if (reportReceived) completedAttemptIds.add(active!!.id)
                // NaN or infinite time becomes 0.0, and negative time is raised to 0.0.
                desiredTime = instrument?.timeSeconds?.takeIf(Double::isFinite)?.coerceAtLeast(0.0) ?: 0.0
                // The label remap runs only for M09-06, and only when no condition notice is
                // shown.
                val restoredDocument = if (transferred && conditionNotice == null &&
                    lesson != null && lesson.id == "M09-06" && activeLesson != null) {
                    // Components the user left with the original label take the transfer variant's label.
                    snapshot.document.copy(components = snapshot.document.components.map { component ->
                        val original = lesson.initialDocument.component(component.id)
                        val transformed = activeLesson.initialDocument.component(component.id)
                        if (original != null && transformed != null && component.typeId == transformed.typeId &&
                            component.label == original.label && original.label != transformed.label) {
                            component.copy(label = transformed.label)
                        } else component
                    })
                } else snapshot.document
                history = EditorHistory(restoredDocument)
                mutable.value = WorkshopState(
                    document = restoredDocument,
                    lesson = activeLesson,
                    conditionNotice = conditionNotice,
                    simulation = SimulationState(
                        input = snapshot.controls,
                        time = desiredTime,
                        tripped = (instrument?.tripped.orEmpty().intersect(validComponentIds)),
                        thermalScores = (instrument?.heat.orEmpty().filterKeys { it in validComponentIds })
                            .filterValues { it.isFinite() && it >= 0.0 },
                    ),
                    attemptId = active?.takeIf { !reportReceived }?.id ?: newIdentifier(),
                    prediction = active?.prediction.orEmpty(),
                    hypothesis = active?.hypothesis.orEmpty(),
                    hintsUsed = active?.hintsUsed ?: 0,
                    measurements = if (activeLesson == null) {
                        // Free projects keep instrument measurements, while lessons rebuild them
                        // from attempt events.
                        instrument?.measurements.orEmpty()
                    } else {
                        TimedEvidence.restoreMeasurements(active?.measurements.orEmpty(), events.orEmpty())
                    },
                    startedAtNanos = endTimedRun(events.orEmpty()),
                    solutionRevealed = active?.solutionRevealed ?: deletedHistory,
                    alternateVariant = transferred,
                    transferRepaired = repairRevision != null && activeLesson?.faultCase?.let { "repair:${it.target}" in events.orEmpty() } == true,
                    repairRevision = repairRevision,
                    meterMode = activeSavedMeter?.mode ?: activeSavedDraft?.mode ?: MeterMode.V_DC,
                    meterRedJack = activeSavedMeter?.redJack ?: activeSavedDraft?.jack ?: MeterJack.V,
                    meterRange = activeSavedMeter?.range ?: activeSavedDraft?.range ?: 1_000.0,
                    meterFrom = activeSavedMeter?.from ?: activeSavedDraft?.from,
                    meterTo = activeSavedMeter?.to ?: activeSavedDraft?.to,
                    hasMeterConnection = activeSavedMeter != null,
                    meterSlots = restoredMeters,
                    meterDrafts = restoredDrafts,
                    activeMeterSlot = restoredSlot,
                    projectNotice = buildList {
                        // Notices are joined with spaces, and an empty list becomes null.
                        if (opened.recoveredFromBackup) add("Восстановлена последняя корректная резервная копия. Питание выключено.")
                        if (snapshot.instrumentStateJson != null && instrument == null) add("Настройки приборов повреждены. Поставьте щупы заново. Питание выключено.")
                        if (deletedHistory) add("История помощи не восстановлена. Для самостоятельной попытки начните задание заново.")
                    }.joinToString(" ").takeIf { it.isNotEmpty() },
                )
            } catch (failure: CancellationException) {
                // Cancellation is rethrown so that a cancelled open is not reported as a failed
                // one.
                throw failure
            } catch (failure: Exception) {
                // A failure is shown only if this open is still the current one. The cached title
                // is kept beside the message.
                if (requested == generation) mutable.update { current ->
                    current.copy(opening = ProjectOpening(id, current.opening?.title, failure.message ?: "Не удалось открыть схему. Повторите попытку."))
                }
            }
        }
        // Returns as soon as loading is launched, before the project has opened.
        return true
    }

}
