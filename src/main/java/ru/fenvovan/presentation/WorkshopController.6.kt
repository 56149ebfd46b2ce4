package ru.fenvovan.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlin.math.min
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import ru.fenvovan.assessment.MeterFuseEvidence
import ru.fenvovan.domain.MeterMode
import ru.fenvovan.simulation.MeterJack

class WorkshopController : ViewModel() {
    private var desiredTime = 0.0
    private var generation = 0L
    private var lastTimedControls: Map<String, Boolean>? = null
    private var simulationJob: Job? = null
    private val _state: MutableStateFlow<WorkshopState>
    val state: StateFlow<WorkshopState>

    fun toggle(id: String, active: Boolean?) {
        val before = state.value
        if (!interactionAllowed() || before.mode == SessionMode.Checking) return
        val current = before.runtime.controls[id] ?: false
        val next = active ?: !current
        if (next == current) return
        forkCompletedAttempt()
        _state.update { it.copy(
            runtime = it.runtime.setControl(id, next),
            events = if (lastTimedControls == null) it.events + "control:$id:$next" else it.events,
        ) }
        // Re-solving is needed only when power was already running.
        if (before.mode == SessionMode.Running) solve()
        persist()
    }

    fun advance(seconds: Double) {
        if (!interactionAllowed() || state.value.mode != SessionMode.Running) return
        // Accepted steps lie in (0, 3600] seconds. NaN and infinity are rejected.
        if (!seconds.isFinite() || seconds <= 0.0 || seconds > 3_600.0) {
            reportError("Шаг времени должен быть больше нуля и не больше часа.")
            return
        }
        // Requests add up from whichever is later, the pending target or the reached time. At 2.0
        // s, two quick calls of 0.5 s aim at 3.0 s even if the first solve has not finished.
        desiredTime = maxOf(desiredTime, state.value.runtime.timeSeconds) + seconds
        solve(targetTime = desiredTime)
    }

    fun resetProtection(id: String) {
        if (!interactionAllowed()) return
        val before = state.value
        if (before.mode in setOf(SessionMode.Running, SessionMode.Checking)) {
            reportError("Остановите питание перед восстановлением защиты.")
            return
        }
        // An id that is not a circuit component is treated as the meter's own fuse.
        val replacesMeterFuse = before.document.component(id) == null
        // A meter fuse can only be replaced on the active meter after it has tripped.
        if (replacesMeterFuse && (id != before.activeMeterId || id !in before.runtime.tripped)) return
        forkCompletedAttempt()
        // Bumping generation makes any solve still in flight discard its result, so it cannot
        // overwrite the reset runtime.
        generation += 1
        simulationJob?.cancel()
        _state.update {
            // Fuse replacement evidence is recorded only in lesson M06-04, with the circuit
            // revision and the current measurements.
            val events = if (replacesMeterFuse && it.lesson?.id == "M06-04") {
                it.events + MeterFuseEvidence.replacementEvent(
                    it.document.circuitRevision,
                    id,
                    it.measurements,
                )
            } else it.events
            it.copy(
                runtime = it.runtime.resetProtection(id, false),
                events = events,
                message = if (replacesMeterFuse) "Предохранитель прибора заменён." else "Защита восстановлена. Перед включением устраните причину.",
            )
        }
        persist()
    }

    fun resetMeterFuse() = resetProtection(state.value.activeMeterId)

    private fun solve(
        skipped: Boolean = false,
        targetTime: Double = maxOf(desiredTime, state.value.runtime.timeSeconds),
    ) {
        val snapshot = state.value
        // A backlog means a longer advance was still running and is now cancelled. This run
        // carries the whole target instead.
        val backlog = targetTime > snapshot.runtime.timeSeconds &&
            simulationJob?.isActive == true
        simulationJob?.cancel()
        // Each run takes a fresh token. Its result is applied only if no later solve or protection
        // reset has bumped generation and the circuit revision is unchanged.
        val token = ++generation
        simulationJob = viewModelScope.launch {
            val solved: RuntimeRun = withContext(Dispatchers.Default) {
                try {
                    val solver = SimulationEngine()
                    // This first solve supplies the result when the target equals the current time
                    // and the loop never runs.
                    var lastRun = solver.solve(
                        snapshot.simulatable,
                        snapshot.runtime,
                        simulationLimits,
                    )
                    val target = maxOf(snapshot.runtime.timeSeconds, targetTime)
                    var current = snapshot.runtime
                    while (current.timeSeconds < target) {
                        // Steps are at most DEFAULT_WORKSHOP_DELTA_SECONDS. The last step is
                        // trimmed so time lands exactly on the target.
                        val step = min(
                            DEFAULT_WORKSHOP_DELTA_SECONDS,
                            target - current.timeSeconds,
                        )
                        when (val advanced = solver.advance(
                            snapshot.simulatable,
                            current,
                            step,
                            simulationLimits,
                        )) {
                            is RuntimeOutcome.Solved -> {
                                current = advanced.state
                                lastRun = advanced
                            }
                            is RuntimeOutcome.Contradiction ->
                                return@withContext RuntimeRun(current, null, advanced.diagnostic)
                            is RuntimeOutcome.NonConvergence ->
                                return@withContext RuntimeRun(current, null, advanced.diagnostic)
                        }
                    }
                    lastRun
                } catch (cancellation: CancellationException) {
                    // Cancellation is rethrown so a superseded run stops instead of being reported
                    // as an inconsistency.
                    throw cancellation
                } catch (_: Exception) {
                    // Any other failure keeps the starting runtime and reports an inconsistency.
                    RuntimeRun(
                        runtime = snapshot.runtime,
                        result = null,
                        diagnostic = SimulationDiagnostic.Inconsistency,
                    )
                }
            }
            _state.update { current ->
                if (generation != token || current.document.circuitRevision != snapshot.document.circuitRevision) {
                    return@update current
                }
                if (skipped) {
                    return@update current.copy(
                        timedEvents = current.timedEvents + 1,
                        message = "Калькулятор времени приостановлен: нет установившегося решения.",
                    )
                }
                val stateAdvanced = solved.runtime.timeSeconds > snapshot.runtime.timeSeconds
                val stateChanged = stateAdvanced || solved.runtime != snapshot.runtime
                // Faults become trip events only when time advanced. When faults are empty the
                // list is empty anyway.
                val tripEvents = solved.result?.takeIf { stateAdvanced || it.faults.isEmpty() }?.faults
                    ?.map { "trip:${it.componentId}" }.orEmpty()
                current.copy(
                    runtime = solved.runtime,
                    result = solved.result,
                    diagnostic = solved.diagnostic,
                    measurements = solved.result?.let(MeasurementRequest::capture)
                        ?: if (solved.diagnostic != null) emptyMap() else current.measurements,
                    exposures = when {
                        // Exposures and transient energy change only when time moved forward.
                        stateAdvanced -> solved.result?.exposures ?: current.exposures
                        else -> current.exposures
                    },
                    transientEnergy = when {
                        stateAdvanced -> solved.result?.transientEnergy ?: current.transientEnergy
                        else -> current.transientEnergy
                    },
                    events = current.events + tripEvents,
                    observationStartedAt = if (stateChanged) solved.runtime.timeSeconds
                    else current.observationStartedAt,
                    timedEvents = if (stateAdvanced) 0 else current.timedEvents,
                    message = solved.diagnostic?.message ?: if (tripEvents.isNotEmpty()) {
                        "Защита остановила контур. Откройте причину во вкладке «Защита»."
                    } else current.message,
                )
            }
            // Timed states are recorded only after time moved forward.
            if (solved.runtime.timeSeconds > snapshot.runtime.timeSeconds) recordTimedStates()
            persist()
            if (backlog) {
                // After a backlog, desiredTime is raised to at least the time actually reached.
                desiredTime = maxOf(desiredTime, state.value.runtime.timeSeconds)
            }
        }
    }

    private fun draft(snapshot: WorkshopState) = MeterDraft(
        meterId = if (snapshot.document.component(snapshot.activeMeterId) == null) snapshot.activeMeterId
        else availableMeterId(snapshot.activeMeterSlot, snapshot),
        mode = snapshot.meterMode,
        jack = snapshot.meterJack,
        range = snapshot.meterRange,
        from = snapshot.probeA,
        to = snapshot.probeB,
    )

    // Picks an id that clashes neither with a circuit component nor with a meter connected in another slot.
    private fun availableMeterId(slot: Int, snapshot: WorkshopState): String {
        // For slot 1 this tries "meter1", then "meter1-instrument", and so on, adding the suffix
        // until nothing clashes.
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
        // Only slots 0, 1 and 2 exist.
        if (!interactionAllowed() || slot !in 0..2 || state.value.mode == SessionMode.Checking) return
        cancelConnection()
        _state.update { snapshot ->
            val saved = snapshot.meterDrafts + (snapshot.activeMeterSlot to draft(snapshot))
            val active = snapshot.connectedMeters[slot]
            val next = saved[slot] ?: MeterDraft(availableMeterId(slot, snapshot))
            val meters = saved + (slot to next)
            snapshot.copy(
                activeMeterSlot = slot,
                meterMode = active?.mode ?: next.mode,
                meterJack = active?.redJack ?: next.jack,
                meterRange = active?.range ?: next.range,
                probeA = active?.from ?: next.from,
                probeB = active?.to ?: next.to,
                meterDrafts = meters,
                connectionStartedAt = 0,
                meterConnected = active != null,
            )
        }
        persist()
    }

    private fun configureMeter(update: (WorkshopState) -> WorkshopState) {
        if (!interactionAllowed() || state.value.mode == SessionMode.Checking) return
        forkCompletedAttempt()
        _state.update { snapshot ->
            var candidate = update(snapshot)
            val nextDraft = draft(candidate)
            // Only a meter connected in the active slot takes the new mode, jack and range. Probe
            // ends are left unchanged.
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
        // Re-solving is needed only while some meter is connected.
        if (state.value.connectedMeters.isNotEmpty()) solve()
        persist()
    }

    fun meterMode(mode: MeterMode) = configureMeter { it.copy(meterMode = mode) }

    fun meterJack(jack: MeterJack) = configureMeter { it.copy(meterJack = jack) }

    fun meterRange(value: Double) {
        // Accepted ranges lie in (0, 10⁹]. NaN and infinity are rejected.
        if (!value.isFinite() || value <= 0.0 || value > 1_000_000_000.0) {
            reportError("Диапазон должен быть больше нуля и не больше 10⁹.")
            return
        }
        configureMeter { it.copy(meterRange = value) }
    }

    fun pickProbes() {
        if (!interactionAllowed() || state.value.mode == SessionMode.Checking) return
        cancelConnection()
        _state.update { it.copy(probeA = null, probeB = null, connectionStartedAt = 1) }
    }

    fun disconnectMeter() {
        if (!interactionAllowed() || state.value.mode == SessionMode.Checking) return
        forkCompletedAttempt()
        _state.update {
            it.copy(
                result = null,
                connectedMeters = it.connectedMeters - it.activeMeterSlot,
                meterDrafts = it.meterDrafts + (
                    it.activeMeterSlot to draft(it).copy(from = null, to = null)
                ),
                probeA = null,
                probeB = null,
                connectionStartedAt = 0,
                meterConnected = false,
            )
        }
        // Re-solving is needed while powered or while other meters remain connected.
        if (state.value.mode == SessionMode.Running ||
            state.value.connectedMeters.isNotEmpty()
        ) solve()
        persist()
    }

}
