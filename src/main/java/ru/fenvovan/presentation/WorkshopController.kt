/*
 * Runs one circuit-workshop session as an Android ViewModel: each action reads the single
 * WorkshopState in mutable, checks guards such as interactionAllowed and the mode, writes a new
 * state by update or a compareAndSet loop, then usually calls solve to simulate again and persist
 * to save. Circuit edits go through an EditorHistory whose document is copied into the state.
 * Raising generation abandons running work: openProject compares its captured value before
 * applying results, while solve and check pass theirs on as a token. Saves and settings writes
 * each run under their own mutex, and only the newest request sets the shown status.
 */
package ru.fenvovan.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import ru.fenvovan.assessment.AssessmentReport
import ru.fenvovan.assessment.Diagnosis
import ru.fenvovan.assessment.MeasurementEvidence
import ru.fenvovan.assessment.MeterFuseEvidence
import ru.fenvovan.assessment.TIMED_RUN_ACTIVE_CONTROL
import ru.fenvovan.assessment.TIMED_RUN_START
import ru.fenvovan.assessment.TIMED_RUN_TIME
import ru.fenvovan.assessment.TimedEvidence
import ru.fenvovan.content.Course
import ru.fenvovan.content.LessonDefinition
import ru.fenvovan.content.StepKind
import ru.fenvovan.content.TestScenario
import ru.fenvovan.content.acceptsSavedCondition
import ru.fenvovan.content.forTransfer
import ru.fenvovan.data.CircuitArchive
import ru.fenvovan.data.ProjectRepository
import ru.fenvovan.data.ProjectSnapshot
import ru.fenvovan.data.ProjectSummary
import ru.fenvovan.data.StoredAttempt
import ru.fenvovan.data.UserSettings
import ru.fenvovan.data.newIdentifier
import ru.fenvovan.data.platformNowMillis
import ru.fenvovan.domain.CircuitDocument
import ru.fenvovan.domain.ComponentCatalog
import ru.fenvovan.domain.ComponentInstance
import ru.fenvovan.domain.EditResult
import ru.fenvovan.domain.EditorCommand
import ru.fenvovan.domain.EditorHistory
import ru.fenvovan.domain.ElectricalModel
import ru.fenvovan.domain.Measurement
import ru.fenvovan.domain.MeterMode
import ru.fenvovan.domain.ModelProfile
import ru.fenvovan.domain.PinRef
import ru.fenvovan.domain.Placement
import ru.fenvovan.domain.ViewKind
import ru.fenvovan.domain.Wire
import ru.fenvovan.simulation.DefaultSimulationEngine
import ru.fenvovan.simulation.MeterConnection
import ru.fenvovan.simulation.MeterJack
import ru.fenvovan.simulation.SimulationEngine
import ru.fenvovan.simulation.SimulationResult
import ru.fenvovan.simulation.SimulationState

/**
 * The repository is the only store this controller reads or writes; engine defaults to
 * DefaultSimulationEngine and can be swapped through the constructor.
 */
class WorkshopController(
    val repository: ProjectRepository,
    internal val engine: SimulationEngine = DefaultSimulationEngine(),
) : ViewModel() {
    /**
     * Holds the whole session and is internal, so other code in the module can write it too.
     * Multi-field changes here go through update or a compareAndSet retry loop, so a write landing
     * between read and write is not lost.
     */
    internal val mutable = MutableStateFlow(WorkshopState())
    val state: StateFlow<WorkshopState> = mutable.asStateFlow()
    /**
     * Owns the undo and redo stacks and the current document. It is replaced outright when a
     * lesson starts, a project opens, a solution is revealed or a repair is made, which empties
     * undo; persist compares it by identity to know whether its saved mark still applies.
     */
    internal var history = EditorHistory(CircuitDocument())
    /**
     * Jobs that stop and onCleared cancel; each new open, solve or check is stored here in place
     * of the one before.
     */
    private var openJob: Job? = null
    private var checkJob: Job? = null
    private var simulationJob: Job? = null
    /**
     * Virtual time the simulation should reach. advance moves it forward, stop stores the reached
     * time in it, and solve by default targets the larger of this and the state's own time.
     */
    internal var desiredTime = 0.0
    /**
     * Controls at the moment a timed run was powered on, or null when no timed run is on. While it
     * is non-null, toggle does not log control events.
     */
    internal var lastTimedControls: Map<String, Boolean>? = null
    /**
     * Lets only one persist coroutine talk to the repository at a time.
     */
    internal val saveMutex = Mutex()
    private val settingsMutex = Mutex()
    /**
     * Status of settings storage: loading is cleared once init has finished, saving stays true
     * while writes are pending, and error comes from the newest write.
     */
    private val mutableSettingsPersistence = MutableStateFlow(SettingsPersistence())
    val settingsPersistence: StateFlow<SettingsPersistence> = mutableSettingsPersistence.asStateFlow()
    /**
     * Save coroutines launched and not yet finished; the state's saving flag is true while this is
     * above zero.
     */
    internal var pendingSaves = 0
    /**
     * Raised by stop, solve, resetProtection and repeated opens. Work that captured an older value
     * treats its result as stale; openProject drops a finished open in that case.
     */
    internal var generation = 0L
    /**
     * Source of increasing ids for save requests.
     */
    private var saveSequence = 0L
    private var pendingSettingsWrites = 0
    /**
     * Increasing id of settings write requests; a write acts only while its id is still the
     * newest.
     */
    internal var settingsSequence = 0L
    /**
     * Newest save request id per project id. A finishing save changes saveFailed or lastSaveError
     * only when its id is still the one stored here, so an older save that ends late cannot
     * overwrite the status of a newer one.
     */
    private val latestSaveRequests = mutableMapOf<String, Long>()
    /**
     * Project ids that persist must not write; openProject takes the id out again once the
     * project's data has loaded.
     */
    internal val deletedProjectIds = mutableSetOf<String>()
    /**
     * Token that undoDelete hands to restoreProject; null leaves undoDelete with nothing to do.
     */
    internal var deletedToken: String? = null
    /**
     * Attempt ids whose result has already been stored. persist no longer writes an attempt record
     * for them, and forkCompletedAttempt treats the session as finished when its attempt id is
     * here.
     */
    private val completedAttemptIds = mutableSetOf<String>()
    val settings = MutableStateFlow(UserSettings())
    /**
     * Cached repository lists, refilled by refresh at start, after each successful save and after
     * an import; openProject also takes the opening title from here.
     */
    val projects = MutableStateFlow<List<ProjectSummary>>(emptyList())
    val attempts = MutableStateFlow<List<StoredAttempt>>(emptyList())

    /**
     * Settings load first; the finally block then clears the loading flag and refreshes the lists
     * even if loading failed, and safe turns a failure into a notice instead of ending the
     * coroutine.
     */
    init {
        viewModelScope.launch {
            try {
                safe { loadSettings() }
            } finally {
                // Settings loading is over, whether it succeeded or not.
                mutableSettingsPersistence.update { it.copy(loading = false) }
                safe { refresh() }
            }
        }
    }

    /**
     * Deleted projects from the repository. A read error becomes a notice, and the flow then emits
     * one empty list and completes.
     */
    val deletedProjects: Flow<List<ProjectSummary>> = repository.observeDeletedProjects()
        .catch { error ->
            reportError(error.message ?: "Не удалось прочитать удалённые проекты")
            emit(emptyList())
        }
    /**
     * Tokens with a restore in flight, so a repeated request cannot start a second restore for the
     * same token.
     */
    private val restoringProjectIds = mutableSetOf<String>()

    /**
     * Reloads both lists. It catches nothing, so callers wrap it in safe or in their own try.
     */
    suspend fun refresh() {
        projects.value = repository.list()
        attempts.value = repository.attempts()
    }

    /**
     * Runs an action and shows any ordinary failure as a notice. CancellationException is rethrown
     * first, so cancelling the coroutine still stops it instead of turning into a notice.
     */
    private suspend fun safe(action: suspend () -> Unit) {
        try {
            action()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (exception: Exception) {
            mutable.update {
                it.copy(notice = exception.message ?: "Не удалось выполнить действие")
            }
        }
    }

    fun dismiss() = mutable.update { it.copy(notice = null) }

    /**
     * Maps a lesson to the variant the session works on; the transfer flag picks
     * lesson.forTransfer().
     */
    private fun activeLesson(lesson: LessonDefinition, transferMode: Boolean): LessonDefinition =
        if (transferMode) lesson.forTransfer() else lesson

    // Tells whether a stored attempt was made on the transfer variant, or null when
    // the report and the circuit cannot tell the task and the variant apart.
    private fun legacyM11Variant(
        lesson: LessonDefinition,
        attempt: StoredAttempt,
        document: CircuitDocument,
    ): Boolean? {
        // Only a passed attempt's report is read; a missing report or JSON that fails to decode
        // leaves report null, and the decision falls to comparing circuits.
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
            // Example: if the recorded measurements meet every requirement of the original tests
            // but not of the transfer scenarios, originalPassed is true, transferPassed false, and
            // false is returned. When both or neither are proved, the report cannot decide.
            val originalPassed = proves(labels, lesson.functionalTests)
            val transferPassed = proves(labels, lesson.transferVariant.scenarios)
            if (originalPassed != transferPassed) return transferPassed
        }
        // Saved components by id, so each expected part is looked up directly.
        val components = document.components.associateBy { it.id }
        // A candidate matches when it has at least one component and each of its components is
        // present in the saved circuit under the same id with equal type, parameters and actuator
        // id. Extra parts in the saved circuit do not prevent a match.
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
        // The task side counts the lesson's initial circuit and any positive fixture; the variant
        // side counts the transfer variant's initial and finished circuits.
        val task = matches(lesson.initialDocument) || lesson.positiveFixtures.any(::matches)
        val variant = matches(lesson.transferVariant.initialDocument) || matches(lesson.transferVariant.document)
        // Answers only when exactly one side matches: task true and variant false gives false, the
        // reverse gives true, and a tie gives null.
        return variant.takeIf { it != task }
    }


    private fun proves(
        candidate: List<Measurement>,
        scenarios: List<TestScenario>,
    ): Boolean {
        val requirements = MeasurementEvidence.requirements(scenarios)
        // An empty requirement list proves nothing, so a scenario set without measurable
        // requirements never decides the variant.
        return requirements.isNotEmpty() && requirements.all { required ->
            candidate.any { MeasurementEvidence.matches(required, it) }
        }
    }

    /**
     * A session is finished when a report is on screen, its id was recorded as stored, or the
     * cached attempt list holds that id with a report or a pass. Callers run this before a change,
     * so the stored attempt stays as it was and the change belongs to a new id.
     */
    private fun forkCompletedAttempt() {
        val current = state.value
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

    /**
     * No editing while a project is opening or while a changed lesson condition asks for a
     * restart.
     */
    private fun interactionAllowed(): Boolean =
        state.value.opening == null && state.value.lessonRestartNotice == null

    private fun canReplaceSession(): Boolean {
        val current = state.value

        // An idle, successfully saved session may be replaced. Otherwise the user is told to wait
        // for the running save or to retry the failed one, and false is returned.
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
        // Returns false without any change when the current session cannot be replaced yet.
        if (!canReplaceSession()) return false

        // Stopping first cancels running simulation, check and open jobs and raises generation, so
        // nothing from the old session lands in the new one.
        stop()
        // Reset after stop, which had just copied the old session's time into it.
        desiredTime = 0.0
        val active = activeLesson(lesson, transfer)
        // The lesson circuit is copied under a fresh project id and the lesson's title.
        val document = active.initialDocument.copy(
            id = newIdentifier(),
            title = active.title,
        )
        // Initial switch positions come from the first observability evidence of the fault case;
        // lessons without one start with no controls set.
        val inputs = active.faultCase?.observabilityEvidence
            ?.firstOrNull()
            ?.initialControls
            ?: emptyMap()
        // A new history leaves nothing to undo from the previous session.
        history = EditorHistory(document)
        // A whole new state rather than a copy, so selections, meters, measurements and notices
        // from before are gone.
        mutable.value = WorkshopState(
            document = document,
            lesson = active,
            runtime = SimulationState(inputs),
            attemptId = newIdentifier(),
            transfer = transfer,
        )
        persist()
        return true
    }

    /**
     * Same flow as startLesson without a lesson: fresh ids, an empty circuit with the chosen model
     * profile, and an immediate save.
     */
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

    /**
     * Loading happens in openJob; true means loading has started, not finished. Failures show up
     * later as state.opening.error.
     */
    fun openProject(id: String): Boolean {
        if (!canReplaceSession()) return false
        stop()
        // stop has just raised generation, so requested identifies this open; any later raise
        // makes its result stale.
        val requested = generation
        // Setting opening blocks interaction; its title comes from the cached list and is null
        // when the id is not listed there.
        mutable.update { it.copy(opening = ProjectOpening(id, projects.value.firstOrNull { item -> item.id == id }?.title)) }
        openJob = viewModelScope.launch {
            try {
                val opened = repository.open(id)
                val snapshot = opened.snapshot
                val attempts = repository.attempts()
                val active = snapshot.activeAttemptId?.let { target -> attempts.firstOrNull { it.id == target } }
                val events = active?.events
                // Checked after all repository calls, so an open that was cancelled or overtaken
                // while they ran changes nothing.
                if (requested != generation) return@launch
                deletedProjectIds.remove(id)
                val lesson = snapshot.lessonId?.let { target -> Course.lessons.firstOrNull { it.id == target } }
                // Instrument JSON that fails to decode becomes null; the notice built below then
                // reports damaged instrument settings.
                val instrument = snapshot.instrumentStateJson?.let { encoded ->
                    runCatching { Json.decodeFromString<InstrumentSession>(encoded) }.getOrNull()
                }
                val savedTransfer = instrument?.alternateVariant
                // Version and variant come from the instrument session first and fall back to the
                // stored attempt.
                val savedVersion = instrument?.lessonVersion ?: active?.lessonVersion
                val resultVariant = savedTransfer ?: active?.transfer
                // acceptsSavedCondition decides whether the lesson still fits the saved version
                // and variant; if not, the session opens on the original variant with a restart
                // notice.
                val conditionChanged = lesson != null && !lesson.acceptsSavedCondition(savedVersion, resultVariant)
                // Only these three lesson ids get the legacy check, and only when the attempt says
                // transfer but the instrument session carries no variant flag.
                val conflictingLegacy = savedTransfer == null && active != null && active.transfer &&
                    lesson?.id in setOf("M08-07", "M08-08", "M11-08")
                val legacyVariant = if (conflictingLegacy) {
                    requireNotNull(lesson)
                    requireNotNull(active)
                    // M11-08 compares report and circuit through legacyM11Variant; the other two
                    // derive the variant from the attempt's seed through
                    // legacyInvestigationVariant.
                    if (lesson.id == "M11-08") legacyM11Variant(lesson, active, snapshot.document)
                    else lesson.legacyInvestigationVariant(active.seed)
                } else null
                // A legacy case that neither method could settle.
                val ambiguousLegacy = conflictingLegacy && legacyVariant == null
                // A notice here becomes lessonRestartNotice, which blocks interaction and stops
                // persist from saving.
                val conditionNotice = when {
                    conditionChanged && savedVersion == null ->
                        "Не удалось подтвердить сохранённое условие. Ваша схема и история сохранены. Начните отдельную попытку по текущему условию."
                    conditionChanged ->
                        "Условие задания изменилось. Ваша прежняя схема и результаты сохранены. Для нового условия начните отдельную попытку."
                    ambiguousLegacy ->
                        "Не удалось однозначно определить сохранённый вариант задания. Ваша схема и история сохранены. Начните отдельную попытку по текущему условию."
                    else -> null
                }
                // Variant precedence: a changed condition forces the original; then the saved
                // flag; then the legacy answer, defaulting to the original; then the attempt's own
                // flag.
                val transferred = when {
                    conditionChanged -> false
                    savedTransfer != null -> savedTransfer
                    conflictingLegacy -> legacyVariant ?: false
                    else -> active?.transfer ?: false
                }
                val activeLesson = lesson?.let { activeLesson(it, transferred) }
                // A lesson whose attempt record could not be found; the session then counts as
                // solution revealed and the user is told help history was not restored.
                val deletedHistory = activeLesson != null && active == null
                // A saved meter survives only in slots 0 to 2, with both probe pins still in the
                // circuit, a finite positive range and an id no circuit component uses. distinctBy
                // then keeps the first slot, in map order, for each meter id.
                val restoredMeters = instrument?.meters.orEmpty().filter { (index, entry) ->
                    index in 0 until 3 &&
                        snapshot.document.hasPin(entry.from) &&
                        snapshot.document.hasPin(entry.to) &&
                        entry.range.isFinite() &&
                        entry.range > 0 &&
                        snapshot.document.component(entry.id) == null
                }.entries.distinctBy { it.value.id }.associate { it.key to it.value }
                val rawDrafts = instrument?.drafts.orEmpty()
                // Drafts keep their slot and settings but lose any probe end whose pin is gone.
                val restoredDrafts = rawDrafts.filterKeys { it in 0 until 3 }
                    .mapValues { (_, draft) ->
                        draft.copy(
                            from = draft.from?.takeIf { snapshot.document.hasPin(it) },
                            to = draft.to?.takeIf { snapshot.document.hasPin(it) },
                        )
                    }
                // Fuses, breakers and RCDs in the circuit. Together with meter and draft ids they
                // form the only ids whose saved trip and heat state is restored.
                val protectedIds = snapshot.document.components.filter {
                    ComponentCatalog.get(it.typeId)?.electricalModel in setOf(
                        ElectricalModel.FUSE, ElectricalModel.BREAKER, ElectricalModel.RCD,
                    )
                }.map { it.id }.toSet()
                val validProtectionIds = protectedIds + restoredMeters.values.map { it.id }
                val validComponentIds = validProtectionIds + restoredDrafts.values.map { it.id }
                // Out-of-range slots are clamped, so 5 becomes 2 and -1 becomes 0; no saved slot
                // gives 0.
                val restoredSlot = instrument?.activeSlot?.coerceIn(0, 2) ?: 0
                val activeSavedMeter = restoredMeters[restoredSlot]
                val activeSavedDraft = restoredDrafts[restoredSlot]
                // Last event of the form repair-revision:N; for repair-revision:7 this gives 7,
                // and a non-number after the colon gives null.
                val repairRevision = events?.lastOrNull { it.startsWith("repair-revision:") }?.substringAfter(":")?.toLongOrNull()
                val reportReceived = active != null && (active.reportJson != null || active.passed)
                // An attempt that already has a report or a pass is recorded as completed, so
                // persist will not rewrite it and the session gets a new attempt id below.
                if (reportReceived) completedAttemptIds.add(active!!.id)
                // Saved time must be finite; negatives become 0, and a missing or infinite value
                // gives 0.
                desiredTime = instrument?.timeSeconds?.takeIf(Double::isFinite)?.coerceAtLeast(0.0) ?: 0.0
                // Only for lesson M09-06 on the transfer variant with a confirmed condition.
                val restoredDocument = if (transferred && conditionNotice == null &&
                    lesson != null && lesson.id == "M09-06" && activeLesson != null) {
                    // Components the user left with the original label take the transfer variant's label.
                    snapshot.document.copy(components = snapshot.document.components.map { component ->
                        val original = lesson.initialDocument.component(component.id)
                        val transformed = activeLesson.initialDocument.component(component.id)
                        // Example: a part whose original label is L1 and whose transfer label is
                        // L2 shows L2 if its saved label is still L1 and its type matches; a label
                        // the user changed stays as it is.
                        if (original != null && transformed != null && component.typeId == transformed.typeId &&
                            component.label == original.label && original.label != transformed.label) {
                            component.copy(label = transformed.label)
                        } else component
                    })
                } else snapshot.document
                // The restored document starts a fresh history, so undo cannot reach circuits from
                // before the open.
                history = EditorHistory(restoredDocument)
                // A full new state rather than a copy, so nothing from the session shown before
                // the open carries over.
                mutable.value = WorkshopState(
                    document = restoredDocument,
                    lesson = activeLesson,
                    lessonRestartNotice = conditionNotice,
                    runtime = SimulationState(
                        controls = snapshot.controls,
                        timeSeconds = desiredTime,
                        tripped = (instrument?.tripped.orEmpty().intersect(validComponentIds)),
                        heat = (instrument?.heat.orEmpty().filterKeys { it in validComponentIds })
                            .filterValues { it.isFinite() && it >= 0.0 },
                    ),
                    attemptId = active?.takeIf { !reportReceived }?.id ?: newIdentifier(),
                    prediction = active?.prediction.orEmpty(),
                    hypothesis = active?.hypothesis.orEmpty(),
                    hints = active?.hintsUsed ?: 0,
                    measurements = if (activeLesson == null) {
                        // Free projects keep measurements in the instrument session; lessons
                        // rebuild them from the attempt's measurements and events through
                        // TimedEvidence.
                        instrument?.measurements.orEmpty()
                    } else {
                        TimedEvidence.restoreMeasurements(active?.measurements.orEmpty(), events.orEmpty())
                    },
                    events = endTimedRun(events.orEmpty()),
                    solutionRevealed = active?.solutionRevealed ?: deletedHistory,
                    transfer = transferred,
                    repaired = repairRevision != null && activeLesson?.faultCase?.let { "repair:${it.target}" in events.orEmpty() } == true,
                    repairRevision = repairRevision,
                    meterMode = activeSavedMeter?.mode ?: activeSavedDraft?.mode ?: MeterMode.V_DC,
                    meterJack = activeSavedMeter?.redJack ?: activeSavedDraft?.jack ?: MeterJack.V,
                    meterRange = activeSavedMeter?.range ?: activeSavedDraft?.range ?: 1_000.0,
                    probeA = activeSavedMeter?.from ?: activeSavedDraft?.from,
                    probeB = activeSavedMeter?.to ?: activeSavedDraft?.to,
                    meterConnected = activeSavedMeter != null,
                    connectedMeters = restoredMeters,
                    meterDrafts = restoredDrafts,
                    activeMeterSlot = restoredSlot,
                    notice = buildList {
                        // Notices are joined with spaces into one string; with none, notice stays
                        // null.
                        if (opened.recoveredFromBackup) add("Восстановлена последняя корректная резервная копия. Питание выключено.")
                        if (snapshot.instrumentStateJson != null && instrument == null) add("Настройки приборов повреждены. Поставьте щупы заново. Питание выключено.")
                        if (deletedHistory) add("История помощи не восстановлена. Для самостоятельной попытки начните задание заново.")
                    }.joinToString(" ").takeIf { it.isNotEmpty() },
                )
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                // The error is shown only if this open is still current; the opening stays up with
                // the error so the user can retry or cancel.
                if (requested == generation) mutable.update { current ->
                    current.copy(opening = ProjectOpening(id, current.opening?.title, failure.message ?: "Не удалось открыть схему. Повторите попытку."))
                }
            }
        }
        return true
    }

    /**
     * stop cancels the job and would leave an interrupted error on the opening; clearing opening
     * afterwards removes it altogether.
     */
    fun cancelProjectOpen() {
        stop()
        mutable.update { it.copy(opening = null) }
    }

    fun select(id: String?) {
        if (!interactionAllowed()) return
        mutable.update { it.copy(selected = id, selectedIds = setOfNotNull(id)) }
    }

    fun recordLearningEvent(event: String) {
        // Duplicate events are ignored, so each learning event is recorded once, in the order
        // first seen.
        if (!interactionAllowed() || state.value.events.contains(event)) {
            return
        }
        mutable.update {
            it.copy(events = it.events + event)
        }
        persist()
    }

    fun selectMany(ids: Set<String>) {
        if (!interactionAllowed()) return
        // selected is the first id in the set's iteration order, or null when the set is empty.
        mutable.update { it.copy(selectedIds = ids, selected = ids.firstOrNull()) }
    }

    fun deleteSelected() {
        if (!interactionAllowed()) return
        val current = state.value
        if (current.selectedIds.isEmpty()) return
        // Ids that are not components are taken as wires; all deletions go to command as one
        // Batch.
        command(
            EditorCommand.Batch(
                current.selectedIds.map { id ->
                    if (current.document.component(id) != null) EditorCommand.DeleteComponent(id)
                    else EditorCommand.DeleteWire(id)
                },
            ),
        )
    }

    fun view(kind: ViewKind) {
        if (!interactionAllowed()) return
        mutable.update { it.copy(view = kind) }
    }

    fun cancelConnection() {
        if (!interactionAllowed()) return
        // Ends both wiring and probe picking. If probes were being picked, they return to the pins
        // of the slot's connected meter, or of its draft when no meter is connected.
        mutable.update { current ->
            val meter = current.connectedMeters[current.activeMeterSlot]
            val draft = current.meterDrafts[current.activeMeterSlot]
            current.copy(
                connecting = null,
                mode = if (current.mode == SessionMode.Connecting) {
                    SessionMode.EditingPowerOff
                } else {
                    current.mode
                },
                probeA = when {
                    current.probePicking > 0 -> meter?.from ?: draft?.from
                    else -> current.probeA
                },
                probeB = when {
                    current.probePicking > 0 -> meter?.to ?: draft?.to
                    else -> current.probeB
                },
                probePicking = 0,
            )
        }
    }

    /**
     * One tap handler with three roles, tried in order: answering a lookup step, picking meter
     * probes, and drawing a wire between two pins. Pins not in the document are ignored.
     */
    fun pin(pin: PinRef, lookup: DiagramContact? = null) {
        if (!interactionAllowed()) return
        val current = state.value
        if (!current.document.hasPin(pin)) return
        // A lookup step applies only when neither probe picking nor wiring is under way; it
        // demands the named view and one of the listed pins, and records the step's event.
        if (
            lookup != null &&
            current.probePicking == 0 &&
            current.connecting == null
        ) {
            if (current.view != lookup.view) {
                reportError(
                    "Для этого наблюдения откройте вид «${lookup.viewName}».",
                )
                return
            }
            if (pin !in lookup.pins) {
                reportError(
                    "Вы выбрали ${pin.componentId}.${pin.pinId}. " +
                        "Найдите вывод, указанный в текущем шаге.",
                )
                return
            }
            dismiss()
            recordLearningEvent(lookup.event(pin))
            return
        }
        // Probe picking goes 1 then 2: the first pin becomes the red probe, the second the black
        // one.
        if (current.probePicking > 0) {
            when (current.probePicking) {
                1 -> mutable.update {
                    it.copy(
                        probePicking = 2,
                        probeA = pin,
                    )
                }

                else -> {
                    // Moving probes changes evidence, so a finished attempt is forked first.
                    forkCompletedAttempt()
                    mutable.update { latest ->
                        val withoutProbe = latest.copy(
                            probePicking = 0,
                            probeB = pin,
                        )
                        // A meter already connected on this slot is moved to the new pins at once;
                        // otherwise only the draft learns them.
                        val existing = latest.connectedMeters[latest.activeMeterSlot]
                        val nextDraft = withoutProbe.meterDrafts +
                            (withoutProbe.activeMeterSlot to draft(withoutProbe))
                        withoutProbe.copy(
                            connectedMeters = if (existing == null) {
                                withoutProbe.connectedMeters
                            } else {
                                withoutProbe.connectedMeters + (
                                    withoutProbe.activeMeterSlot to existing.copy(
                                        from = requireNotNull(withoutProbe.probeA),
                                        to = pin,
                                    )
                                )
                            },
                            meterDrafts = nextDraft,
                        )
                    }
                    // Reads the state from before the update: only an already connected meter
                    // needs a new solve.
                    if (current.connectedMeters.containsKey(current.activeMeterSlot)) {
                        solve()
                    }
                    persist()
                }
            }
            return
        }
        // Wiring is not allowed while powered or checking.
        if (current.mode in setOf(SessionMode.Running, SessionMode.Checking)) {
            return
        }
        // First pin of a new wire; the wire ends at the next pin tapped.
        if (current.connecting == null) {
            mutable.update {
                it.copy(
                    mode = SessionMode.Connecting,
                    connecting = pin,
                    selected = pin.componentId,
                    selectedIds = setOf(pin.componentId),
                )
            }
            return
        }
        val from = current.connecting
        if (pin == from) {
            cancelConnection()
            return
        }
        // A wire between the same two pins in either direction is a duplicate; it is selected
        // instead of added.
        val existing = current.document.wires.firstOrNull {
            it.from == from && it.to == pin || it.from == pin && it.to == from
        }
        if (existing != null) {
            mutable.update {
                it.copy(
                    selected = existing.id,
                    selectedIds = setOf(existing.id),
                    connecting = null,
                    mode = SessionMode.EditingPowerOff,
                    notice = "Этот провод уже есть на схеме",
                )
            }
            return
        }
        // Colour comes from the first end on a DC or AC source: N or - gives blue, PE green, any
        // other source pin brown. Example: from a lamp pin to a source pin PE gives green; with no
        // source end the wire is brown.
        val colour = listOf(from, pin).firstNotNullOfOrNull { candidate ->
            val component = current.document.component(candidate.componentId)
            val definition = component?.let { ComponentCatalog.get(it.typeId) }
            if (
                definition?.electricalModel == ElectricalModel.SOURCE_DC ||
                definition?.electricalModel == ElectricalModel.SOURCE_AC
            ) {
                when (candidate.pinId) {
                    "N", "-" -> "blue"
                    "PE" -> "green"
                    else -> "brown"
                }
            } else {
                null
            }
        } ?: "brown"
        val wire = Wire(newIdentifier(), from, pin, colour)
        command(EditorCommand.Connect(wire))
        // Only when Connect was applied; on rejection the notice is already shown and the first
        // pin stays picked.
        if (state.value.document.wires.any { it.id == wire.id }) {
            cancelConnection()
            select(null)
        }
    }

    /**
     * Central path for editor commands. It guards only against an open in progress, a shown report
     * with an unsettled save, and edits while powered or checking.
     */
    fun command(command: EditorCommand) {
        val current = state.value
        if (current.opening != null) return
        // With a report on screen, an edit is refused while a save is running or has failed.
        if (current.report != null && !canReplaceSession()) return
        // Turning a potentiometer is the only parameter edit allowed while the circuit runs.
        val potentiometerMove =
            current.mode == SessionMode.Running &&
                command is EditorCommand.SetParameter &&
                command.key == "position" &&
                current.document.component(command.componentId)?.typeId == "Potentiometer"
        // While powered or checking, only camera moves and potentiometer turns get through.
        if (
            current.mode in setOf(SessionMode.Running, SessionMode.Checking) &&
            command !is EditorCommand.SetCamera &&
            !potentiometerMove
        ) {
            return
        }
        val before = history.document
        // A rejected command only shows its message; the state's document stays as it was.
        when (val result = history.execute(command)) {
            is EditResult.Rejected -> mutable.update { it.copy(notice = result.message) }
            is EditResult.Applied -> {
                // A changed circuitRevision marks a structural edit: the finished attempt is
                // forked, and the old result and report no longer fit the circuit, so both are
                // cleared.
                val structural = before.circuitRevision != result.document.circuitRevision
                if (structural) forkCompletedAttempt()
                mutable.update {
                    it.copy(
                        document = result.document,
                        canUndo = history.canUndo,
                        canRedo = history.canRedo,
                        notice = if (command is EditorCommand.SetCamera) it.notice else null,
                        result = if (structural) null else it.result,
                        report = if (structural) null else it.report,
                    )
                }
                // The edit may have removed parts that selections, meters or probes still name.
                pruneReferences()
                // A potentiometer turn while running re-solves so readings follow the new
                // position.
                if (potentiometerMove && structural && state.value.mode == SessionMode.Running) {
                    solve()
                }
                persist()
            }
        }
    }

    // Drops selections, meters, probes and pending connections that point at parts no longer in the document.
    private fun pruneReferences() {
        // Retries until the pruned state is written against the exact state it was computed from,
        // so a write that slips in between is not lost.
        var current: WorkshopState
        do {
            current = mutable.value
            val meters = current.connectedMeters.filterValues {
                current.document.hasPin(it.from) && current.document.hasPin(it.to)
            }
            val validSelected = current.selectedIds.filterTo(mutableSetOf()) {
                current.document.component(it) != null || current.document.wires.any { wire ->
                    wire.id == it
                }
            }
            val drafts = current.meterDrafts.mapValues { (_, draft) ->
                draft.copy(
                    from = draft.from?.takeIf { current.document.hasPin(it) },
                    to = draft.to?.takeIf { current.document.hasPin(it) }
                )
            }
            val connecting = current.connecting?.takeIf { endpoint ->
                current.document.hasPin(endpoint)
            }
            // The primary selection falls back to the first remaining id when its own target was
            // deleted.
            val selected = current.selected?.takeIf(validSelected::contains)
                ?: validSelected.firstOrNull()
            // meterConnected is true only when the active slot still has a meter after pruning.
            val activeMeter = current.activeMeterSlot in meters
            val probeA = current.probeA?.takeIf { current.document.hasPin(it) }
            val probeB = current.probeB?.takeIf { current.document.hasPin(it) }
            val pruned = current.copy(
                mode = if (current.mode == SessionMode.Connecting && connecting == null) {
                    SessionMode.EditingPowerOff
                } else {
                    current.mode
                },
                selectedIds = validSelected,
                selected = selected,
                connectedMeters = meters,
                connecting = connecting,
                meterConnected = activeMeter,
                meterDrafts = drafts,
                probeA = probeA,
                probeB = probeB
            )
            if (mutable.compareAndSet(current, pruned)) return
        } while (true)
    }

    /**
     * First part of the given type in the lesson's starting circuit whose id is missing from the
     * current circuit; null outside lessons or when none is missing.
     */
    fun recoverableLessonComponent(type: String): ComponentInstance? {
        val current = state.value
        return current.lesson?.initialDocument
            ?.components
            ?.firstOrNull { it.typeId == type && current.document.component(it.id) == null }
    }

    fun add(type: String) {
        if (!interactionAllowed()) return
        val current = state.value
        val definition = ComponentCatalog.get(type) ?: return
        // Picks the smallest number used in neither label form. Example: with labels X №1 and X 2
        // already present, number becomes 3.
        val labels = current.document.components.map { it.label }.toSet()
        var number = 1
        while (labels.contains("${definition.label} №$number") || labels.contains("${definition.label} $number")) {
            number += 1
        }
        // First grid slot that is clear in every view.
        var index = 0
        while (!isFree(current, placementFor(index))) index += 1
        val restored = recoverableLessonComponent(type)
        // A removed lesson part comes back with its original id, type, label and parameters
        // instead of as a new part.
        if (restored != null) {
            val lesson = requireNotNull(current.lesson)
            val initial = lesson.initialDocument
            // Put the restored part back where the lesson had it in each view, unless that spot is taken.
            val commands = ViewKind.entries.map { view ->
                val savedPlacement = initial.layout(view).placements[restored.id]
                // A view's saved spot is blocked when any current part lies within 144 of it on
                // both axes; parts with no placement in that view count as sitting at (40, 40).
                val blocked = current.document.components.any { existing ->
                    val modifiedPlacement = current.document.layout(view).placements[existing.id]
                    val occupiedPlacement = modifiedPlacement ?: Placement(40.0, 40.0)
                    savedPlacement != null && abs(occupiedPlacement.x - savedPlacement.x) < 144 && abs(occupiedPlacement.y - savedPlacement.y) < 144
                }
                val placement = savedPlacement?.takeUnless { blocked } ?: placementFor(index)
                EditorCommand.Move(restored.id, placement, view)
            }
            // Added at the grid slot in the current view, then moved to each view's lesson spot
            // where free, all in one Batch.
            command(
                EditorCommand.Batch(
                    listOf(EditorCommand.Add(restored, placementFor(index), current.view)) + commands
                )
            )
            return
        }
        command(
            EditorCommand.Add(
                ComponentInstance(
                    id = newIdentifier(),
                    typeId = type,
                    label = "${definition.label} №$number"
                ),
                placementFor(index),
                current.view
            )
        )
    }

    /**
     * Success only when the component count grew; otherwise require fails and its exception
     * becomes the Result failure. add runs synchronously, so the count is final when it returns.
     */
    fun addComponent(type: String): Result<Unit> = state.value.document.components.size.let { before ->
        add(type)
        runCatching { require(state.value.document.components.size > before) }
    }

    // Grid slot for new parts: four per row, 176 apart.
    private fun placementFor(index: Int) = Placement(
        48.0 + index % 4 * 176,
        48.0 + (index / 4) * 176
    )

    /**
     * A slot is free when no part lies within 144 of it on both axes in any view. Grid slots are
     * 176 apart, so one part never blocks its neighbour, but a part without placement, counted at
     * (40, 40), blocks slot 0 at (48, 48). placementFor(5) is (224, 224), since 5 % 4 = 1 and 5 /
     * 4 = 1.
     */
    private fun isFree(state: WorkshopState, placement: Placement) = ViewKind.entries.all { projection ->
        state.document.components.none { component ->
            val placed = state.document.layout(projection).placements[component.id] ?: Placement(40.0, 40.0)
            abs(placed.x - placement.x) < 144 && abs(placed.y - placement.y) < 144
        }
    }

    /**
     * Refused while powered or checking, and while a shown report cannot be forked because a save
     * is unsettled. The attempt is forked and any wiring or probe picking ended before the
     * document changes.
     */
    fun undo() {
        if (!interactionAllowed()) return
        if (state.value.mode in setOf(SessionMode.Running, SessionMode.Checking) ||
            (state.value.report != null && !canReplaceSession())
        ) return
        forkCompletedAttempt()
        cancelConnection()
        while (true) {
            val current = mutable.value
            if (
                mutable.compareAndSet(
                    current,
                    current.copy(
                        document = history.undo(),
                        canUndo = history.canUndo,
                        canRedo = history.canRedo
                    )
                )
            ) break
        }
        // Undo can bring back a circuit lacking parts that meters or selections still name.
        pruneReferences()
        persist()
    }

    /**
     * Mirror of undo, moving forward in the history.
     */
    fun redo() {
        if (!interactionAllowed()) return
        if (state.value.mode in setOf(SessionMode.Running, SessionMode.Checking) ||
            (state.value.report != null && !canReplaceSession())
        ) return
        forkCompletedAttempt()
        cancelConnection()
        while (true) {
            val current = mutable.value
            if (
                mutable.compareAndSet(
                    current,
                    current.copy(
                        document = history.redo(),
                        canUndo = history.canUndo,
                        canRedo = history.canRedo
                    )
                )
            ) break
        }
        pruneReferences()
        persist()
    }

    /**
     * Toggles power: while running it only stops, and while checking it does nothing.
     */
    fun power() {
        if (!interactionAllowed()) return
        if (state.value.mode == SessionMode.Checking) return
        if (state.value.mode == SessionMode.Running) {
            stop()
            return
        }
        forkCompletedAttempt()
        cancelConnection()
        while (true) {
            val current = mutable.value
            // A timed run is a lesson whose functional tests advance virtual time; a control study
            // needs usesControlStudy and, in DIAGNOSIS mode, a completed repair.
            val timedRun = current.lesson?.functionalTests?.any { test ->
                test.steps.any { it.kind == StepKind.ADVANCE_VIRTUAL_TIME }
            } == true
            val controlStudy = current.lesson?.let { lesson ->
                lesson.usesControlStudy() &&
                    (lesson.mode != "DIAGNOSIS" || current.repaired)
            } == true
            // Remembers the controls only for timed runs; toggle looks at this to stop logging
            // control events.
            lastTimedControls = current.runtime.controls.takeIf { timedRun }
            if (
                mutable.compareAndSet(
                    current,
                    current.copy(
                        mode = SessionMode.Running,
                        events = if (!timedRun && !controlStudy) {
                            current.events
                        } else {
                            // Each marker is a prefix constant followed by the circuit revision,
                            // the current time, or the id of a control that is on, one marker per
                            // such control.
                            buildList {
                                addAll(current.events)
                                if (timedRun) {
                                    add("$TIMED_RUN_START${current.document.circuitRevision}")
                                    add("$TIMED_RUN_TIME${current.runtime.timeSeconds}")
                                    current.runtime.controls
                                        .filterValues { it }
                                        .keys
                                        .forEach { add("$TIMED_RUN_ACTIVE_CONTROL$it") }
                                }
                                if (controlStudy) {
                                    add("$CONTROL_RUN${current.document.circuitRevision}")
                                }
                            }
                        }
                    )
                )
            ) break
        }
        solve()
    }

    /**
     * Ends power, probe picking, wiring and any background work. Raising generation marks work
     * already under way as stale, and the three jobs are cancelled as well.
     */
    fun stop() {
        if (state.value.probePicking > 0) cancelConnection()
        lastTimedControls = null
        // The current time is kept, while controls are cleared below.
        desiredTime = state.value.runtime.timeSeconds
        generation += 1
        simulationJob?.cancel()
        checkJob?.cancel()
        openJob?.cancel()
        while (true) {
            val current = mutable.value
            // An open still in progress is marked interrupted; one that already failed keeps its
            // own message.
            if (
                mutable.compareAndSet(
                    current,
                    current.copy(
                        mode = SessionMode.EditingPowerOff,
                        events = endTimedRun(current.events),
                        opening = current.opening?.let { opening ->
                            if (opening.error == null) {
                                opening.copy(error = "Открытие прервано. Повторите попытку.")
                            } else {
                                opening
                            }
                        },
                        connecting = null,
                        probePicking = 0,
                        runtime = current.runtime.copy(
                            controls = emptyMap()
                        )
                    )
                )
            ) break
        }
    }

    /**
     * On leaving the foreground a running session is stopped, except on the lesson result screen,
     * and the state is saved in both cases.
     */
    fun onBackground() {
        if (state.value.mode != SessionMode.LessonResult) stop()
        persist()
    }

    fun toggle(id: String, active: Boolean?) {
        val before = state.value
        if (!interactionAllowed() || before.mode == SessionMode.Checking) return
        // A missing control counts as off; a null active flips it, and asking for the value it
        // already has does nothing.
        val current = before.runtime.controls[id] ?: false
        val next = active ?: !current
        if (next == current) return
        forkCompletedAttempt()
        // Outside a timed run each change is logged as control:id:value.
        mutable.update { it.copy(
            runtime = it.runtime.setControl(id, next),
            events = if (lastTimedControls == null) it.events + "control:$id:$next" else it.events,
        ) }
        // Uses the mode read before the update; a powered circuit is solved again for the new
        // switch state.
        if (before.mode == SessionMode.Running) solve()
        persist()
    }

    fun advance(seconds: Double) {
        if (!interactionAllowed() || state.value.mode != SessionMode.Running) return
        // Only while running, with a step above 0 and at most 3600 seconds.
        if (!seconds.isFinite() || seconds <= 0.0 || seconds > 3_600.0) {
            reportError("Шаг времени должен быть больше нуля и не больше часа.")
            return
        }
        // Example: desiredTime 2.0, state time 5.0 and a step of 1.0 give a target of 6.0.
        desiredTime = maxOf(desiredTime, state.value.runtime.timeSeconds) + seconds
        solve(targetTime = desiredTime)
    }

    /**
     * Restores a tripped protection in the circuit, or replaces the active meter's fuse when the
     * id is not a circuit component. Only while unpowered.
     */
    fun resetProtection(id: String) {
        if (!interactionAllowed()) return
        val before = state.value
        if (before.mode in setOf(SessionMode.Running, SessionMode.Checking)) {
            reportError("Остановите питание перед восстановлением защиты.")
            return
        }
        val replacesMeterFuse = before.document.component(id) == null
        // A meter fuse can only be replaced on the active meter after it has tripped.
        if (replacesMeterFuse && (id != before.activeMeterId || id !in before.runtime.tripped)) return
        forkCompletedAttempt()
        // Raising generation and cancelling the simulation job abandons any solve still under way.
        generation += 1
        simulationJob?.cancel()
        mutable.update {
            // For lesson M06-04 a meter fuse replacement is logged as evidence built from the
            // revision, the meter id and the measurements so far.
            val events = if (replacesMeterFuse && it.lesson?.id == "M06-04") {
                it.events + MeterFuseEvidence.replacementEvent(
                    it.document.circuitRevision,
                    id,
                    it.measurements,
                )
            } else it.events
            // The last run's result told of the trip, so it goes with it.
            it.copy(
                runtime = it.runtime.resetProtection(id, false),
                result = null,
                events = events,
                notice = if (replacesMeterFuse) "Предохранитель прибора заменён." else "Защита восстановлена. Перед включением устраните причину.",
            )
        }
        persist()
    }

    fun resetMeterFuse() = resetProtection(state.value.activeMeterId)

    private fun solve(
        measurement: Boolean = false,
        targetTime: Double = maxOf(desiredTime, state.value.runtime.timeSeconds),
    ) {
        // Starts a fresh simulation from the state as it is now, replacing any simulation still
        // running. The default target is the later of desiredTime and the reached time.
        val snapshot = state.value
        simulationJob?.cancel()
        // The new generation is the token runSolve receives; any later raise makes it stale.
        val token = ++generation
        simulationJob = viewModelScope.launch {
            // settleFirst is set when the target lies ahead of the current time, e.g. target 6.0
            // from time 5.0.
            runSolve(snapshot, token, measurement, targetTime, settleFirst = targetTime > snapshot.runtime.timeSeconds)
        }
    }

    /**
     * Runs a SolveRun for this controller in the receiving scope and returns its result.
     */
    internal suspend fun CoroutineScope.simulateWhileSettling(
        s: WorkshopState,
        meters: List<MeterConnection>,
        targetTime: Double,
        settleFirst: Boolean,
    ): SimulationResult = SolveRun(s, meters, targetTime, settleFirst, this@WorkshopController)(this)

    /**
     * Draft of the active slot's meter settings; it keeps activeMeterId when no circuit part has
     * that id, otherwise takes a free one.
     */
    private fun draft(snapshot: WorkshopState) = MeterDraft(
        id = if (snapshot.document.component(snapshot.activeMeterId) == null) snapshot.activeMeterId
        else availableMeterId(snapshot.activeMeterSlot, snapshot),
        mode = snapshot.meterMode,
        jack = snapshot.meterJack,
        range = snapshot.meterRange,
        from = snapshot.probeA,
        to = snapshot.probeB,
    )

    // Picks an id that clashes neither with a circuit component nor with a meter connected in another slot.
    private fun availableMeterId(slot: Int, snapshot: WorkshopState): String {
        // Example for slot 1: if meter1 is taken, the next tries are meter1-instrument, then
        // meter1-instrument-instrument.
        var candidate = "meter$slot"
        while (
            snapshot.document.component(candidate) != null ||
            snapshot.connectedMeters.any { entry ->
                entry.key != slot && entry.value.id == candidate
            }
        ) candidate += "-instrument"
        return candidate
    }

    fun selectMeterSlot(slot: Int) {
        // Switching slots stores the current slot's draft, then loads the new slot from its
        // connected meter, else its draft, else a fresh draft with a free id.
        if (!interactionAllowed() || slot !in 0..2 || state.value.mode == SessionMode.Checking) return
        cancelConnection()
        mutable.update { snapshot ->
            val saved = snapshot.meterDrafts + (snapshot.activeMeterSlot to draft(snapshot))
            val active = snapshot.connectedMeters[slot]
            val next = saved[slot] ?: MeterDraft(availableMeterId(slot, snapshot))
            val drafts = saved + (slot to next)
            snapshot.copy(
                activeMeterSlot = slot,
                meterMode = active?.mode ?: next.mode,
                meterJack = active?.redJack ?: next.jack,
                meterRange = active?.range ?: next.range,
                probeA = active?.from ?: next.from,
                probeB = active?.to ?: next.to,
                meterDrafts = drafts,
                probePicking = 0,
                meterConnected = active != null,
            )
        }
        persist()
    }

    /**
     * Applies a settings change to the shown meter, records it as the slot's draft, and carries
     * mode, jack and range over to the meter connected on that slot.
     */
    private fun configureMeter(update: (WorkshopState) -> WorkshopState) {
        if (!interactionAllowed() || state.value.mode == SessionMode.Checking) return
        forkCompletedAttempt()
        mutable.update { snapshot ->
            var candidate = update(snapshot)
            val nextDraft = draft(candidate)
            val connection = snapshot.connectedMeters[snapshot.activeMeterSlot]?.copy(
                mode = nextDraft.mode,
                redJack = nextDraft.jack,
                range = nextDraft.range,
            )
            candidate = candidate.copy(
                meterDrafts = candidate.meterDrafts + (candidate.activeMeterSlot to nextDraft),
                connectedMeters = connection?.let {
                    candidate.connectedMeters + (candidate.activeMeterSlot to it)
                } ?: candidate.connectedMeters,
                result = if (connection == snapshot.connectedMeters[snapshot.activeMeterSlot]) {
                    candidate.result
                } else null,
            )
            candidate
        }
        // Solved again whenever any meter is connected, so readings follow the new setting.
        if (state.value.connectedMeters.isNotEmpty()) solve()
        persist()
    }

    fun meterMode(mode: MeterMode) = configureMeter { it.copy(meterMode = mode) }

    fun meterJack(jack: MeterJack) = configureMeter { it.copy(meterJack = jack) }

    fun meterRange(value: Double) {
        // The range must be finite, above 0 and at most 10^9.
        if (!value.isFinite() || value <= 0.0 || value > 1_000_000_000.0) {
            reportError("Диапазон должен быть больше нуля и не больше 10⁹.")
            return
        }
        configureMeter { it.copy(meterRange = value) }
    }

    fun pickProbes() {
        if (!interactionAllowed() || state.value.mode == SessionMode.Checking) return
        cancelConnection()
        // Clears both probes and waits for two pin taps handled in pin.
        mutable.update { it.copy(probeA = null, probeB = null, probePicking = 1) }
    }

    /**
     * Removes the active slot's meter but keeps its settings as a draft without probe pins.
     */
    fun disconnectMeter() {
        if (!interactionAllowed() || state.value.mode == SessionMode.Checking) return
        forkCompletedAttempt()
        mutable.update {
            it.copy(
                result = null,
                connectedMeters = it.connectedMeters - it.activeMeterSlot,
                meterDrafts = it.meterDrafts + (
                    it.activeMeterSlot to draft(it).copy(from = null, to = null)
                ),
                probeA = null,
                probeB = null,
                probePicking = 0,
                meterConnected = false,
            )
        }
        // Solved again when powered or when other meters still read values.
        if (state.value.mode == SessionMode.Running ||
            state.value.connectedMeters.isNotEmpty()
        ) solve()
        persist()
    }

    fun measure() {
        if (!interactionAllowed() || state.value.mode == SessionMode.Checking) return
        forkCompletedAttempt()
        val s = state.value
        val probeA = s.probeA
        val probeB = s.probeB
        // Both probes must be set and still be pins of the circuit.
        if (probeA == null || probeB == null || !s.document.hasPin(probeA) || !s.document.hasPin(probeB)) {
            reportError("Выберите красный и чёрный щупы на выводах цепи.")
            return
        }
        // Reuse the meter already on this slot, then its draft, before taking a free id.
        val meterId = s.connectedMeters[s.activeMeterSlot]?.id
            ?: s.meterDrafts[s.activeMeterSlot]?.id
            ?: availableMeterId(s.activeMeterSlot, s)
        // Connects the meter on the active slot with the shown settings and pins, then solves in
        // measurement mode.
        val meter = MeterConnection(
            id = meterId,
            mode = s.meterMode,
            from = probeA,
            to = probeB,
            redJack = s.meterJack,
            range = s.meterRange,
        )
        mutable.update {
            it.copy(
                connectedMeters = it.connectedMeters + (s.activeMeterSlot to meter),
                meterDrafts = it.meterDrafts + (
                    s.activeMeterSlot to MeterDraft(meterId, s.meterMode, s.meterJack, s.meterRange, probeA, probeB)
                ),
                meterConnected = true,
            )
        }
        solve(measurement = true)
    }

    /**
     * Free text, forked and saved on each change.
     */
    fun prediction(text: String) {
        if (interactionAllowed() && state.value.mode != SessionMode.Checking) {
            forkCompletedAttempt()
            mutable.update { it.copy(prediction = text) }
            persist()
        }
    }

    fun hypothesis(text: String) {
        val current = state.value
        // Unchanged text is ignored; after a repair the hypothesis is frozen.
        if (!interactionAllowed() || current.mode == SessionMode.Checking || current.hypothesis == text) return
        if (current.repaired) {
            reportError("После ремонта гипотеза зафиксирована. Для другого диагноза начните новую попытку.")
            return
        }
        forkCompletedAttempt()
        mutable.update { it.copy(hypothesis = text) }
        persist()
    }

    fun hint() {
        if (!interactionAllowed() || state.value.mode == SessionMode.Checking) return
        forkCompletedAttempt()
        mutable.update {
            // Capped at the lesson's number of hint levels: with 3 levels, hints stays at 3;
            // outside a lesson it stays 0.
            val next = it.hints + 1
            val max = it.lesson?.hintLevels?.size ?: 0
            it.copy(hints = minOf(next, max))
        }
        persist()
    }

    /**
     * Replaces the circuit with the lesson's solution: the transfer variant's finished circuit, or
     * the first positive fixture for the original. Refused while a save is running or has failed.
     */
    fun reveal() {
        if (!interactionAllowed() || !canReplaceSession()) return
        val current = state.value
        val lesson = current.lesson ?: return
        stop()
        forkCompletedAttempt()
        val blueprint = if (current.transfer) lesson.transferVariant.document else lesson.positiveFixtures.first()
        // Keeps the project id and title; the revision is raised so the swap counts as a new
        // circuit.
        val revealed = blueprint.copy(
            id = current.document.id,
            circuitRevision = current.document.circuitRevision + 1L,
            title = current.document.title,
        )
        // A fresh history, so undo cannot step back to the user's own circuit.
        history = EditorHistory(revealed)
        mutable.update {
            it.copy(
                document = history.document,
                selected = null,
                result = null,
                notice = "Показана готовая схема. Попытка сохранится как тренировка с подсказкой.",
                solutionRevealed = true,
            )
        }
        pruneReferences()
        persist()
    }

    fun resetLesson() {
        val current = state.value
        val lesson = current.lesson ?: return
        // Restarts the same lesson and variant; like startLesson it changes nothing while a save
        // is running or has failed.
        startLesson(lesson, current.transfer)
    }

    fun check() {
        if (!interactionAllowed() || state.value.mode == SessionMode.Checking) return
        forkCompletedAttempt()
        // Read after forking, so the check works on the new attempt id.
        val current = state.value
        val lesson = current.lesson ?: return
        stop()
        // Captured after stop(), so the check can compare its token with the generation current
        // when it finishes.
        val token = generation
        mutable.update {
            it.copy(
                mode = SessionMode.Checking,
                result = null,
            )
        }
        // The check runs in the background, tagged with the generation it was started in.
        checkJob = viewModelScope.launch { check(token, current, lesson) }
    }

    /**
     * Guards in order: a lesson with a fault, not yet repaired, unpowered, something selected,
     * diagnostic measurements taken, and a hypothesis when the lesson requires one.
     */
    fun repairSelected() {
        if (!interactionAllowed()) return
        val current = state.value
        val lesson = current.lesson ?: return
        val fault = lesson.faultCase ?: return
        if (current.repaired) {
            reportError("Неисправность уже исправлена. Проверьте работу схемы.")
            return
        }
        if (current.mode in setOf(SessionMode.Running, SessionMode.Checking)) {
            reportError("Выключите питание перед исправлением.")
            return
        }
        if (current.selected == null) {
            reportError("Сначала выберите деталь или провод.")
            return
        }
        if (!Diagnosis.hasDiagnosticObservations(
                lesson = lesson,
                document = current.document,
                measurements = current.measurements,
                repairRevision = current.repairRevision,
            )
        ) {
            reportError(
                "До ремонта запишите измерения неисправной цепи. Откройте «Прибор» и проверьте возможную причину."
            )
            return
        }
        if ("REQUIRE_HYPOTHESIS" in lesson.completionRules && current.hypothesis.isBlank()) {
            reportError("Перед ремонтом выберите гипотезу по своим измерениям.")
            return
        }
        forkCompletedAttempt()
        // Only selecting the fault target repairs. The circuit revision is raised and stored as
        // repairRevision, a new history starts, and both repair events are recorded.
        if (current.selected == fault.target) {
            history = EditorHistory(
                current.document.copy(
                    circuitRevision = current.document.circuitRevision + 1L,
                )
            )
            mutable.update {
                it.copy(
                    document = history.document,
                    selected = null,
                    result = null,
                    repaired = true,
                    repairRevision = history.document.circuitRevision,
                    events = it.events + "repair:${current.selected}" +
                        "repair-revision:${history.document.circuitRevision}",
                    notice = "Действие выполнено. Включите питание, повторите измерения и проверьте поведение.",
                )
            }
            persist()
        } else {
            // Any other selection is only an inspection; it is logged as an event but not saved
            // here.
            mutable.update { it.copy(notice = "Осмотр выполнен. Проверьте гипотезу измерениями и поведением цепи.", events = it.events + "inspect:${current.selected}") }
        }
    }

    fun reportError(message: String) = mutable.update { it.copy(notice = message) }

    fun resumeEditing(): Boolean {
        // Leaves a run or result for editing; refused while opening, under a restart notice, or
        // with an unsettled save.
        if (!interactionAllowed() || !canReplaceSession()) return false
        stop()
        forkCompletedAttempt()
        mutable.update { it.copy(mode = SessionMode.EditingPowerOff, result = null) }
        persist()
        return true
    }

    // Saves the project, its instrument session and any unfinished attempt in the background.
    // Only the newest save request for the shown project updates its saved/error state.
    fun persist() {
        // The state is captured now; later changes are saved by later calls. Sessions with id
        // untitled or with a restart notice are not saved.
        val current = state.value
        if (current.document.id == "untitled" || current.lessonRestartNotice != null) return
        val isDeleted = deletedProjectIds.contains(current.document.id)
        if (isDeleted) return
        // Kept to check after writing whether the same history is still in use.
        val historyToMark = history
        val requestId = ++saveSequence
        latestSaveRequests[current.document.id] = requestId
        pendingSaves += 1
        mutable.update { it.copy(saving = true) }
        viewModelScope.launch {
            try {
                saveMutex.withLock {
                    if (deletedProjectIds.contains(current.document.id)) return@withLock
                    // While probes are half picked, the active slot's draft is left as last
                    // stored.
                    val drafts = if (current.probePicking > 0) current.meterDrafts else current.meterDrafts + (current.activeMeterSlot to draft(current))
                    // Measurements go here only for free projects; in lessons they belong to the
                    // attempt.
                    val session = InstrumentSession(
                        activeSlot = current.activeMeterSlot,
                        meters = current.connectedMeters,
                        drafts = drafts,
                        tripped = current.runtime.tripped,
                        heat = current.runtime.heat,
                        measurements = if (current.lesson == null) current.measurements else emptyList(),
                        alternateVariant = if (current.lesson == null) null else current.transfer,
                        lessonVersion = current.lesson?.version,
                        timeSeconds = current.runtime.timeSeconds
                    )
                    val activeLesson = current.lesson
                    // No attempt record for free projects or for attempts already stored with a
                    // result.
                    val attempt = if (activeLesson == null || completedAttemptIds.contains(current.attemptId)) null else StoredAttempt(
                        id = current.attemptId,
                        lessonId = activeLesson.id,
                        lessonVersion = activeLesson.version,
                        seed = activeLesson.faultCase?.seed?.toInt() ?: 0,
                        events = current.events,
                        hintsUsed = current.hints,
                        solutionRevealed = current.solutionRevealed,
                        measurements = current.measurements,
                        prediction = current.prediction,
                        passed = current.report?.passed == true,
                        transfer = current.transfer || activeLesson.mode == "TRANSFER" || activeLesson.id in listOf("M08-07", "M08-08"),
                        hypothesis = current.hypothesis,
                        reportJson = current.report?.let { report -> Json.encodeToString(AssessmentReport.serializer(), report) },
                        updatedAt = platformNowMillis()
                    )
                    repository.saveSession(
                        snapshot = ProjectSnapshot(
                            document = current.document,
                            controls = current.runtime.controls,
                            lessonId = current.lesson?.id,
                            activeAttemptId = current.attemptId,
                            instrumentStateJson = Json.encodeToString(InstrumentSession.serializer(), session)
                        ),
                        attempt = attempt
                    )
                    // Once a report is written the attempt is closed, so later saves leave it
                    // alone.
                    if (attempt != null && current.report != null) completedAttemptIds += current.attemptId
                    // The saved mark is set only if the history was not replaced and its document
                    // still equals what was written.
                    if (history === historyToMark && history.document == current.document) {
                        history.markSaved()
                    }
                    // Status changes only for the project still shown and only for its newest
                    // request; an older save finishing late leaves it alone.
                    if (state.value.document.id == current.document.id) {
                        val queuedLatest = latestSaveRequests[current.document.id]
                        if (queuedLatest == requestId) {
                            // A success clears a failure notice only if that notice is still the
                            // last save error.
                            mutable.update {
                                it.copy(
                                    saveFailed = false,
                                    lastSaveError = null,
                                    notice = if (it.lastSaveError != null && it.notice == it.lastSaveError) null else it.notice
                                )
                            }
                        }
                    }
                    // Refresh failures become a notice without marking the save as failed.
                    safe { refresh() }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val safeMessage = e.message
                    ?: "Не удалось сохранить проект. Повторите сохранение или экспортируйте схему."
                // The newest request for the shown project marks the session failed, which blocks
                // replacing it; other failures only show a notice prefixed with the project title.
                if (state.value.document.id == current.document.id && latestSaveRequests[current.document.id] == requestId) {
                    mutable.update { it.copy(saveFailed = true, lastSaveError = safeMessage, notice = safeMessage) }
                } else {
                    mutable.update { it.copy(notice = "${current.document.title}: $safeMessage") }
                }
            } finally {
                // Runs on success, failure and cancellation, so each launched save lowers the
                // counter exactly once.
                pendingSaves -= 1
                mutable.update { it.copy(saving = pendingSaves > 0) }
            }
        }
    }

    /** Applies a validated settings change and persists the result locally. */
    fun updateSettings(change: (UserSettings) -> UserSettings) {
        // Changes are dropped while settings are still loading. A failing change or validation
        // shows its message and leaves settings untouched.
        if (mutableSettingsPersistence.value.loading) return
        val next = runCatching { change(settings.value).validated() }
            .getOrElse { error -> reportError(error.message ?: "Проверьте настройки"); return }
        settings.value = next
        saveSettings(next)
    }

    fun updateSettings(value: UserSettings) = updateSettings { value }

    private fun saveSettings(value: UserSettings) {
        // The monotonic request id prevents stale repository writes from winning after races.
        val request = ++settingsSequence
        // Writes in flight; saving stays true until the last one ends.
        pendingSettingsWrites += 1
        mutableSettingsPersistence.update { it.copy(saving = true, error = null) }
        viewModelScope.launch {
            try {
                settingsMutex.withLock {
                    // A newer request was made before this one got the lock, so this value is
                    // skipped and the newer write wins.
                    if (request != settingsSequence) return@launch
                    repository.saveSettings(value)
                    // Only the newest request clears or sets the error.
                    if (request == settingsSequence) mutableSettingsPersistence.update { it.copy(error = null) }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (request == settingsSequence) mutableSettingsPersistence.update {
                    it.copy(error = error.message ?: "Не удалось сохранить настройки")
                }
            } finally {
                pendingSettingsWrites -= 1
                mutableSettingsPersistence.update { it.copy(saving = pendingSettingsWrites > 0) }
            }
        }
    }

    /**
     * Retries the current settings only when no write is pending.
     */
    fun retrySettings() = if (!mutableSettingsPersistence.value.saving) saveSettings(settings.value) else Unit

    fun resetSettings() = updateSettings { UserSettings() }

    fun projectRename(id: String, title: String) {
        if (title.isBlank()) {
            reportError("Введите название проекта")
            return
        }
        // The shown project is renamed through command, so the rename goes through the editor
        // history and persist; other projects are renamed by ProjectRename.
        if (state.value.document.id == id) {
            command(EditorCommand.Rename(title))
            return
        }
        viewModelScope.launch {
            safe { ProjectRename(this@WorkshopController, id, title)() }
        }
    }

    fun projectCopy(id: String, onCopied: (ProjectSnapshot) -> Unit = {}) {
        // Copying runs in the background; errors become a notice through safe.
        viewModelScope.launch {
            safe { ProjectCopy(this@WorkshopController, id, onCopied)() }
        }
    }

    fun delete(id: String, onDeleted: (String) -> Unit) {
        viewModelScope.launch {
            safe {
                deleteAction(id, onDeleted)
            }
        }
    }

    fun undoDelete() {
        // Restores the project named by the last deletion token, if any.
        deletedToken?.let { restoreProject(it) }
    }

    fun restoreProject(token: String, onRestored: () -> Unit = {}) {
        // A restore for this token is already in progress.
        if (!restoringProjectIds.add(token)) return
        viewModelScope.launch {
            try {
                safe {
                    RestoreProject(this@WorkshopController, token, onRestored)()
                }
            } finally {
                // The token is released even after a failure, so the restore can be tried again.
                restoringProjectIds.remove(token)
            }
        }
    }

    suspend fun importProject(bytes: ByteArray): Boolean {
        // Refused while a save is running or has failed. The archive is parsed on
        // Dispatchers.Default and stored under a new id, so importing the same file twice yields
        // two projects; the result is openProject's answer.
        if (!canReplaceSession()) return false
        return try {
            val imported = withContext(Dispatchers.Default) { CircuitArchive.import(bytes) }
                .copy(id = newIdentifier())
            val snapshot = repository.create(imported)
            refresh()
            openProject(snapshot.document.id)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            reportError(error.message ?: "Не удалось импортировать файл")
            false
        }
    }

    fun exportProject(): ByteArray = CircuitArchive.export(state.value.document)

    override fun onCleared() {
        // Cancels the three tracked jobs before the ViewModel goes away; save and settings
        // coroutines belong to viewModelScope, which is cancelled along with it.
        simulationJob?.cancel()
        checkJob?.cancel()
        openJob?.cancel()
        super.onCleared()
    }
}
