/*
 * Builds one simulation request from the workshop state and solves it with the controller's
 * engine, in one or two passes. Power is on only in Running mode. With settleFirst, a first solve
 * runs at the runtime's current time, and its resulting state seeds the solve at targetTime.
 */
package ru.fenvovan.presentation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import ru.fenvovan.simulation.FaultInstance
import ru.fenvovan.simulation.FaultKind
import ru.fenvovan.simulation.MeterConnection
import ru.fenvovan.simulation.SimulationInput
import ru.fenvovan.simulation.SimulationResult

/** Один расчётный прогон сцены, вынесенный из тела [WorkshopController]. */
internal class SolveRun(
    private val state: WorkshopState,
    private val meters: List<MeterConnection>,
    private val targetTime: Double,
    private val settleFirst: Boolean,
    private val controller: WorkshopController,
) {
    suspend operator fun invoke(scope: CoroutineScope): SimulationResult {
        val snapshot = state.document
        val runtime = state.runtime
        val running = state.mode == SessionMode.Running
        // A repaired scene, no lesson or no fault case gives an empty fault list;
        // FaultKind.valueOf throws on an unknown kind name.
        val faults = if (state.repaired) emptyList() else state.lesson?.faultCase?.let {
            listOf(FaultInstance(FaultKind.valueOf(it.kind), it.target, seed = it.seed))
        } ?: emptyList()
        // cancelled reports scope cancellation through scope.isActive.
        val request = SimulationInput(
            snapshot,
            runtime,
            meters,
            targetTime,
            powerOn = running,
            faults = faults,
            cancelled = { !scope.isActive },
        )
        if (!settleFirst) return controller.engine.solve(request)
        val settled = controller.engine.solve(
            request.copy(timeSeconds = state.runtime.timeSeconds),
        )
        // Any non-Solved settle result is returned unchanged, skipping the second pass.
        return if (settled !is SimulationResult.Solved) {
            settled
        } else {
            controller.engine.solve(
                request.copy(state = settled.state),
            )
        }
    }
}
