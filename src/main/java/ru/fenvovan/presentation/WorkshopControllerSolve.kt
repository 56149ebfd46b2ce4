/*
 * Runs a circuit simulation on Dispatchers.Default, then merges the result into the controller's
 * state if the run is still current. It works with controller fields: generation for staleness,
 * desiredTime, lastTimedControls as the timed control baseline, and mutable for state updates.
 * From the result it builds event lines (control changes, time advance, control and traveller
 * observations) and appends them to the log. Timing and measurements are derived from that log,
 * then the session is persisted only if something recordable changed. Failures other than
 * cancellation move the session to RecoverableError.
 */
package ru.fenvovan.presentation

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import ru.fenvovan.assessment.TimedEvidence
import ru.fenvovan.simulation.SimulationResult

internal suspend fun WorkshopController.runSolve(
    s: WorkshopState,
    token: Long,
    measurement: Boolean,
    targetTime: Double,
    settleFirst: Boolean
) {
    try {
        // Sorting by key gives the simulator a stable meter order whatever the map's iteration
        // order.
        val targets = s.connectedMeters.entries.sortedBy { it.key }.map { it.value }
        val result = withContext(Dispatchers.Default) {
            simulateWhileSettling(s, targets, targetTime, settleFirst)
        }
        // Ignore results from an outdated run or for another document or circuit revision.
        if (
            token != generation ||
            state.value.document.id != s.document.id ||
            state.value.document.circuitRevision != s.document.circuitRevision
        ) return
        // On any non-solved result, desiredTime falls back to the time the run started from.
        if (result !is SimulationResult.Solved) desiredTime = s.runtime.timeSeconds
        val advanced = if (result is SimulationResult.Solved && s.mode == SessionMode.Running) {
            result.state.timeSeconds - s.runtime.timeSeconds
        } else 0.0
        // Control lines are written only when a timed baseline exists; each control whose state
        // differs from the baseline yields one line, then the baseline moves to the new states.
        // E.g. baseline {a=false}, new {a=true, b=false} gives only "control:a:true", because a
        // missing baseline entry counts as false.
        val timedMask = lastTimedControls
        val controlLines = if (
            timedMask != null &&
            s.mode == SessionMode.Running &&
            result is SimulationResult.Solved
        ) {
            lastTimedControls = result.state.controls
            result.state.controls
                .mapNotNull { (id, state) ->
                    if ((timedMask[id] == true) == state) null else "control:$id:$state"
                }
        } else emptyList()
        val controlObservations = s.newPoweredControlObservations(result)
        val travellerObservations = s.newTravellerObservations(result)
        mutable.update {
            val events = it.events + controlLines +
                (if (advanced > 0.0) listOf("advance:$advanced") else emptyList()) +
                controlObservations +
                travellerObservations
            // Timing is computed from the new event list, so it already reflects this run's lines.
            val timing = (result as? SimulationResult.Solved)?.let {
                TimedEvidence.currentTiming(
                    s.document.circuitRevision,
                    it.state.timeSeconds,
                    it.state.controls,
                    events
                )
            }
            // A successful solve after a fault or recoverable error returns the session to
            // EditingPowerOff; any failed result sets FaultStopped.
            val recovering = it.mode in setOf(
                SessionMode.FaultStopped,
                SessionMode.RecoverableError
            )
            it.copy(
                mode = when (result) {
                    is SimulationResult.Solved -> if (recovering) SessionMode.EditingPowerOff else it.mode
                    else -> SessionMode.FaultStopped
                },
                runtime = (result as? SimulationResult.Solved)?.state ?: it.runtime,
                result = result,
                measurements = if (measurement && result is SimulationResult.Solved) {
                    // Only the active meter's readings are kept, each stamped with this run's
                    // timing.
                    it.measurements + result.measurements
                        .filter { m -> m.id == s.activeMeterId }
                        .map { m -> m.copy(timing = timing) }
                } else it.measurements,
                events = events,
                notice = when (result) {
                    is SimulationResult.InvalidCircuit ->
                        result.diagnostics.joinToString { d -> d.message }
                    is SimulationResult.UnsupportedModel -> result.message
                    is SimulationResult.NonConvergent -> result.message
                    else -> if (recovering && !it.saveFailed) null else it.notice
                }
            )
        }
        // Persists only when a measurement, time advance, new event line or trip change occurred.
        if (
            measurement || advanced > 0 || controlLines.isNotEmpty() ||
            controlObservations.isNotEmpty() ||
            travellerObservations.isNotEmpty() ||
            (result is SimulationResult.Solved && result.state.tripped != s.runtime.tripped)
        ) {
            persist()
        }
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        // An error from a superseded run is discarded, leaving the newer run's state untouched.
        if (token != generation) return
        desiredTime = state.value.runtime.timeSeconds
        mutable.update {
            it.copy(
                mode = SessionMode.RecoverableError,
                notice = exception.message
                    ?: "Не удалось рассчитать цепь. Схема сохранена."
            )
        }
    }
}
