/*
 * Advances a circuit document through virtual time and returns the solved voltages, currents,
 * powers, device states, meter readings and diagnostics, or a typed failure. solve checks the
 * document, instruments, faults and the time step, then splits the interval into sub-steps of at
 * most 0.01 s. It calls settle for each sub-step and carries the committed SimulationState
 * forward. settle rebuilds a Network from the document, the faults and the current switching
 * state, solves it, and feeds the numbers to updateCoils, updateProtection and the meter fuse
 * check until coils and trips stop changing. When they stop, it derives device states and meter
 * readings. Ohm and continuity readings come from solveResistanceProfile, which runs only while no
 * external source is powered.
 */
package ru.fenvovan.simulation

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.pow

import ru.fenvovan.domain.ComponentCatalog
import ru.fenvovan.domain.ElectricalModel
import ru.fenvovan.domain.LampBehavior
import ru.fenvovan.domain.LampState
import ru.fenvovan.domain.Measurement
import ru.fenvovan.domain.MeasurementReason
import ru.fenvovan.domain.MeterMode
import ru.fenvovan.domain.ModelProfile
import ru.fenvovan.domain.PinRef
import ru.fenvovan.domain.ValidationCode
import ru.fenvovan.domain.forEachPermanentBridge
import ru.fenvovan.domain.supports
import ru.fenvovan.domain.validateDocument

/**
 * Holds no fields, so coils, pickup timers, heat, trips, overcurrent timers and time travel only
 * in SimulationInput.state and return in the Solved result's state.
 */
class DefaultSimulationEngine : SimulationEngine {
    override fun solve(input: SimulationInput): SimulationResult {
        // Cancellation is also checked before each sub-step, on each settle iteration and when a
        // NetworkException is caught.
        if (input.cancelled()) return SimulationResult.Cancelled
        val issues = validateDocument(input.document)
        // An unknown type wins over every other validation issue and is reported with the message
        // of the first such issue.
        if (issues.any { it.code == ValidationCode.UNKNOWN_TYPE }) return SimulationResult.UnsupportedModel(issues.first { it.code == ValidationCode.UNKNOWN_TYPE }.message)
        // Any other issue rejects the circuit here, before the ComponentCatalog.get(...)!! lookups
        // below run.
        if (issues.isNotEmpty()) return SimulationResult.InvalidCircuit(issues.map { SimulationDiagnostic(it.code.name, it.message, true, it.target) })
        // Equal times are allowed and still produce one zero-length sub-step; going backwards or
        // jumping more than 3600 s is rejected.
        if (!input.timeSeconds.isFinite() || input.timeSeconds < input.state.timeSeconds || input.timeSeconds - input.state.timeSeconds > 3600.0) return SimulationResult.InvalidCircuit(listOf(SimulationDiagnostic("VIRTUAL_TIME", "Виртуальное время должно возрастать; один шаг не больше часа", true)))
        val instrumentKeys = input.instruments.map { it.id }
        // Ids must also differ from component ids, because the tripped set and the device/reading
        // maps hold both kinds of id in one namespace.
        if (instrumentKeys.distinct().size != input.instruments.size || input.instruments.any { it.id.isBlank() || input.document.component(it.id) != null }) return SimulationResult.InvalidCircuit(listOf(SimulationDiagnostic("INSTRUMENT_ID", "Прибору нужен отдельный уникальный идентификатор", true)))
        if (input.instruments.size > 3) return SimulationResult.InvalidCircuit(listOf(SimulationDiagnostic("LIMIT", "Одновременно поддерживаются три прибора", true)))
        // Every numeric meter parameter must be finite and strictly positive, except
        // continuityThreshold, which may be zero.
        if (input.instruments.any { listOf(it.range, it.inputResistance, it.shuntResistance, it.fuseCurrent, it.testCurrent, it.compliance).any { value -> !value.isFinite() || value <= 0.0 } || !it.continuityThreshold.isFinite() || it.continuityThreshold < 0.0 }) return SimulationResult.InvalidCircuit(listOf(SimulationDiagnostic("INSTRUMENT_PARAMETERS", "Параметры прибора должны быть конечными положительными числами", true)))

        val componentIds = input.document.components.map { it.id }.toSet()
        val wireIds = input.document.wires.map { it.id }.toSet()
        // Fault resistance must be finite and non-negative. An OPEN_WIRE fault must name a wire;
        // other kinds may name either a component or a wire.
        if (input.faults.any { !it.resistance.isFinite() || it.resistance < 0.0 || if (it.kind == FaultKind.OPEN_WIRE) it.targetId !in wireIds else (it.targetId !in componentIds && it.targetId !in wireIds) }) return SimulationResult.InvalidCircuit(listOf(SimulationDiagnostic("FAULT_PARAMETERS", "Некорректный адрес или параметры отказа", true)))
        // A meter body placed in the document is rejected; instruments are
        // connected through the panel instead.
        input.document.components.forEach { component ->
            val model = ComponentCatalog.get(component.typeId)!!.electricalModel
            if (model == ElectricalModel.METER) return SimulationResult.UnsupportedModel("Мультиметр подключается щупами в панели «Приборы». Корпус прибора в документе не поддерживается: уберите его и используйте один из трёх приборов панели.")
            // The profile check runs per component, so the first unsupported model decides the
            // message.
            if (!input.document.modelProfile.supports(model)) return SimulationResult.UnsupportedModel(when (model) { ElectricalModel.COIL, ElectricalModel.DELAY_COIL -> "Катушки DC не поддерживаются в резистивном AC RMS профиле"; else -> "Источник и профиль AC/DC несовместимы" })
        }
        // Several coils sharing one actuator are reported as a conflict.
        input.document.components
            .filter { component -> ComponentCatalog.get(component.typeId)!!.electricalModel in setOf(ElectricalModel.COIL, ElectricalModel.DELAY_COIL) }
            .groupBy { it.actuatorId ?: it.id }
            .takeIf { groups -> groups.isNotEmpty() && groups.any { it.value.size > 1 } }
            ?.let { groups ->
                return SimulationResult.InvalidCircuit(listOf(SimulationDiagnostic("ACTUATOR_CONFLICT", "Один ActuatorId не может иметь две катушки", true)))
            }

        // True only when power is switched on and at least one DC or AC source component exists.
        val powerOn = externalPowerOn(input)
        // Ohm and continuity meters count as test sources only without external power; with power,
        // measure reports LIVE_RESISTANCE instead.
        val resistanceSources = if (powerOn) 0 else input.instruments.count { isResistanceSource(input, it) }
        // settle injects a test current for just one meter, so a second source is refused here.
        if (resistanceSources > 1) return SimulationResult.UnsupportedModel("Одновременно доступен один тестовый источник Ω/прозвонки; отключите второй")

        return try {
            var committed = input.state
            // With power off, coil states and pickup timers are reset.
            if (!input.powerOn) committed = committed.copy(coils = emptyMap(), pickupSince = emptyMap())
            // The sub-steps span from the stored state time to the requested time.
            val deltaTime = input.timeSeconds - committed.timeSeconds
            // Example: a 0.025 s step gives ceil(2.5) = 3 sub-steps of about 0.00833 s each. A
            // zero-length step still gives one sub-step.
            val stepCount = max(1, ceil(deltaTime / 0.01).toInt())
            // 3600 s at 0.01 s per sub-step is 360 000 sub-steps.
            if (stepCount > 360_000) return SimulationResult.InvalidCircuit(listOf(SimulationDiagnostic("STEP_LIMIT", "Превышен лимит временных шагов", true)))
            val startTime = committed.timeSeconds
            var lastSolved: SimulationResult.Solved? = null
            for (step in 1..stepCount) {
                if (input.cancelled()) return SimulationResult.Cancelled
                // Each sub-step time is computed from the fixed start rather than by repeated
                // addition, so rounding does not build up across sub-steps.
                val stepTime = startTime + deltaTime * step / stepCount
                // The dt passed on is the sub-step length, measured from the time stored in the
                // last stable state.
                val result = settle(input.copy(state = committed, timeSeconds = stepTime), stepTime - committed.timeSeconds)
                // Any non-Solved outcome, such as cancellation, oscillation or an invalid result,
                // aborts the remaining sub-steps.
                if (result !is SimulationResult.Solved) return result
                committed = result.state
                lastSolved = result
            }
            // The loop runs at least once, so a solved result is present here.
            lastSolved!!
        } catch (error: NetworkException) {
            // Duplicate branch ids from buildNetwork, or errors raised while solving, surface as
            // NonConvergent unless the run was cancelled meanwhile.
            if (input.cancelled()) SimulationResult.Cancelled else SimulationResult.NonConvergent(error.message ?: "Не удалось решить сеть")
        }
    }

    /**
     * Finds a switching fixed point at one instant: solve, update coils, protection and meter
     * fuses, and repeat until coils and trips stop changing.
     */
    private fun settle(input: SimulationInput, dt: Double): SimulationResult {
        var state = input.state
        // Stores each coil/trip signature already tried; meeting one again means the contacts are
        // cycling.
        val visited = mutableSetOf<String>()
        // Protection runs only on the first iteration, so heat and timers advance by dt just once
        // per sub-step, however many switching passes follow.
        var protectionEvaluated = false
        repeat(64) {
            if (input.cancelled()) return SimulationResult.Cancelled
            // Entries are sorted so the signature does not depend on map or set order. Heat and
            // timers are not part of it.
            val key = state.coils.entries.sortedBy { it.key }.joinToString { "${it.key}=${it.value}" } + state.tripped.sorted().toString()
            if (!visited.add(key)) return SimulationResult.NonConvergent("Контакты не достигают устойчивого состояния: повтор коммутации. Проверьте обратную связь реле.")
            // Only ammeters with an intact fuse are part of the network.
            val preliminaryMeters = input.instruments.filter {
                // The from and to pins must exist and the black lead must sit in COM; a blown
                // ammeter drops out of the network entirely.
                input.document.hasPin(it.from) && input.document.hasPin(it.to) && it.blackInCom && it.redJack == MeterJack.A && it.id !in state.tripped
            }
            // This first network decides connectivity before any voltmeter is added.
            val preliminaryNetwork = buildNetwork(input, state, preliminaryMeters)
            val referenceSource = if (externalPowerOn(input)) null else input.instruments.firstOrNull { isResistanceSource(input, it) }
            // A 1 Ω reference branch between the ohm tester's probes joins their islands, so a
            // voltmeter across those same probes counts as connected.
            val bridgedNetwork = if (referenceSource == null) preliminaryNetwork else preliminaryNetwork.copy(branches = preliminaryNetwork.branches + Branch("reference:${referenceSource.id}", referenceSource.from, referenceSource.to, 1.0))
            // These islands only filter voltmeters and feed FLOATING checks in measure; the
            // reference branch itself never enters the solved network.
            val islands = bridgedNetwork.islands()
            // Voltmeters are connected only across points that share an island.
            val voltageMeters = input.instruments.filter {
                // Only V_DC and V_AC modes qualify; a meter on the V jack in ohm mode is the
                // resistance source instead.
                input.document.hasPin(it.from) && input.document.hasPin(it.to) && it.blackInCom && it.redJack == MeterJack.V && it.mode in setOf(MeterMode.V_DC, MeterMode.V_AC) && islands[it.from] == islands[it.to]
            }
            // The final network carries the ammeter shunts and voltmeter input resistances, so
            // meters load the circuit.
            val network = buildNetwork(input, state, preliminaryMeters + voltageMeters)
            val resistanceProfile = referenceSource?.let { solveResistanceProfile(network, it, input.cancelled) }
            // With a resistance test active, its solution, which includes the injected test
            // current, replaces the plain solve.
            val baseline = resistanceProfile?.numeric ?: network.calculate(cancelled = input.cancelled)
            // Coil and protection updates both use the same baseline solve, so one pass reacts to
            // a single set of currents.
            val commanded = updateCoils(input, state, baseline)
            val protected = if (protectionEvaluated) commanded else { protectionEvaluated = true; updateProtection(input, commanded, baseline, dt) }
            // Ammeter fuses blow once the measured current reaches the fuse rating.
            val overloadedMeterIds = input.instruments
                .filter { it.redJack == MeterJack.A && it.id !in protected.tripped }
                .filter { abs(baseline.currents["meter:${it.id}"] ?: 0.0) >= it.fuseCurrent }
                .map { it.id }
                .toSet()
            // Meter fuses are checked on every iteration, unlike component protection.
            val next = protected.copy(tripped = protected.tripped + overloadedMeterIds)
            // Stability means equal coil and trip sets; changes in heat or timers do not force
            // another pass.
            if (next.coils == state.coils && next.tripped == state.tripped) {
                // timeSeconds is set only on the stable state, which is why dt in solve is
                // measured from the committed state's time.
                val stable = next.copy(timeSeconds = input.timeSeconds)
                val states = deviceStates(input, stable, baseline)
                // Models without a single own branch are left out of the
                // per-component currents.
                val modelsWithoutOwnBranch = setOf(ElectricalModel.TERMINAL, ElectricalModel.BUSBAR, ElectricalModel.SOCKET, ElectricalModel.DPST, ElectricalModel.CROSSOVER, ElectricalModel.POTENTIOMETER, ElectricalModel.ILLUMINATED_BUTTON)
                // A component with no branch in this solve, for example an open switch, gets 0.0.
                // TrainingRcd falls back to its L branch current. The raw branch currents are then
                // merged over these entries.
                val actualCurrents = input.document.components
                    .filter { ComponentCatalog.get(it.typeId)!!.electricalModel !in modelsWithoutOwnBranch }
                    .associate { it.id to (baseline.currents[it.id] ?: if (it.typeId == "TrainingRcd") baseline.currents["${it.id}:L"] ?: 0.0 else 0.0) } + baseline.currents
                // Split devices report the sum of their sub-branch powers; for example, an RCD
                // gets L power plus N power.
                val actualPowers = input.document.components.associate { when(ComponentCatalog.get(it.typeId)!!.electricalModel){ ElectricalModel.DPST, ElectricalModel.CROSSOVER, ElectricalModel.POTENTIOMETER -> it.id to ((baseline.powers["${it.id}:1"]?:0.0)+(baseline.powers["${it.id}:2"]?:0.0)); ElectricalModel.ILLUMINATED_BUTTON -> it.id to ((baseline.powers["${it.id}:contact"]?:0.0)+(baseline.powers["${it.id}:lamp"]?:0.0)); ElectricalModel.RCD -> it.id to ((baseline.powers["${it.id}:L"]?:0.0)+(baseline.powers["${it.id}:N"]?:0.0)); else -> it.id to (baseline.powers[it.id]?:0.0)} } + baseline.powers
                val readings = input.instruments.map { measure(input, stable, it, baseline, islands, resistanceProfile) }
                val diagnostics = buildList {
                    input.document.components.filter { it.id in stable.tripped }.forEach { add(SimulationDiagnostic("PROTECTION_TRIPPED", "${it.label}: защита разомкнула цепь. Остановите питание и устраните причину перед восстановлением.", false, it.id)) }
                    input.instruments.filter { it.id in stable.tripped }.forEach { add(SimulationDiagnostic("METER_FUSE", "Предохранитель токового входа сработал", false, it.id)) }
                    // Residual current is the absolute sum of the L and N branch currents;
                    // anything above 1e-9 A is reported even if it is below the trip setting.
                    input.document.components.filter { ComponentCatalog.get(it.typeId)!!.electricalModel == ElectricalModel.RCD }.forEach { rcd -> val residual = abs((baseline.currents["${rcd.id}:L"]?:0.0)+(baseline.currents["${rcd.id}:N"]?:0.0)); if (residual > 1e-9) add(SimulationDiagnostic("RESIDUAL_CURRENT", "${rcd.label}: остаточный ток $residual А", false, rcd.id)) }
                }
                // Node voltages, islands and residual come straight from the baseline solve.
                return SimulationResult.Solved(baseline.voltages, actualCurrents, actualPowers, states, stable, readings, diagnostics, baseline.islands, baseline.residual)
            }
            state = next
        }
        // Reached only if 64 passes each found a new switching state without settling.
        return SimulationResult.NonConvergent("Превышен предел 64 итераций коммутации")
    }

    private fun externalPowerOn(input: SimulationInput): Boolean = input.powerOn && input.document.components.any { ComponentCatalog.get(it.typeId)!!.electricalModel in setOf(ElectricalModel.SOURCE_DC, ElectricalModel.SOURCE_AC) }
    /**
     * Requires ohm or continuity mode, the red lead on V, the black lead in COM and both probe
     * pins present in the document.
     */
    private fun isResistanceSource(input: SimulationInput, meter: MeterConnection): Boolean = meter.mode in setOf(MeterMode.OHM, MeterMode.CONTINUITY) && meter.redJack == MeterJack.V && meter.blackInCom && input.document.hasPin(meter.from) && input.document.hasPin(meter.to)

    /**
     * A null resistance means the probes were not connected; a non-null reason means measure shows
     * that reason instead of a value.
     */
    private data class ResistanceTest(val meterId: String, val numeric: NumericResult, val resistance: Double?, val reason: MeasurementReason?)

    /**
     * Measures resistance by injecting the meter's test current between its probes, limited by its
     * compliance voltage.
     */
    private fun solveResistanceProfile(network: Network, meter: MeterConnection, cancelled: () -> Boolean): ResistanceTest {
        val islands = network.islands()
        // Probes on different islands read as an open circuit.
        if (islands[meter.from] != islands[meter.to]) {
            // Bridges the gap with a branch whose e is the compliance voltage and whose ideal flag
            // is set, the same form buildNetwork uses for sources, so the solve still yields node
            // voltages.
            val opened = network.copy(branches = network.branches + Branch("test:${meter.id}", meter.from, meter.to, 1e-6, meter.compliance, true))
            return ResistanceTest(meter.id, opened.calculate(cancelled = cancelled), null, MeasurementReason.OPEN_CIRCUIT)
        }
        // Injects testCurrent from the from pin to the to pin.
        val baseline = network.calculate(listOf(Triple(meter.from, meter.to, meter.testCurrent)), cancelled)
        val openVoltage = abs(baseline.voltages.getValue(meter.from) - baseline.voltages.getValue(meter.to))
        val overCompliance = openVoltage > meter.compliance
        // If the open voltage exceeds compliance, the current is scaled down. Example: 1 mA giving
        // 6 V with 3 V compliance is re-solved at 0.5 mA.
        val current = if (overCompliance) meter.testCurrent * meter.compliance / openVoltage else meter.testCurrent
        val numeric = if (overCompliance) network.calculate(listOf(Triple(meter.from, meter.to, current)), cancelled) else baseline
        val drop = numeric.voltages.getValue(meter.from) - numeric.voltages.getValue(meter.to)
        // The test branch is recorded with power -drop·current, the same sign as a source
        // delivering energy.
        val measured = numeric.copy(currents = numeric.currents + mapOf("test:${meter.id}" to current), powers = numeric.powers + mapOf("test:${meter.id}" to -drop * current))
        // Resistance comes from the first, unscaled solve. Example: 1 mA producing 0.47 V gives
        // 470 Ω, even if the re-solve was clipped.
        val resistance = openVoltage / meter.testCurrent
        // Clipping at compliance or exceeding the meter range both give OVERRANGE.
        return ResistanceTest(meter.id, measured, resistance, if (overCompliance || resistance > meter.range) MeasurementReason.OVERRANGE else null)
    }

    /**
     * Turns the document, faults, switching state and connected meters into pins, zero-resistance
     * unions and resistive branches.
     */
    private fun buildNetwork(input: SimulationInput, state: SimulationState, meters: List<MeterConnection>): Network {
        val document = input.document
        val pins = document.components.flatMap { c -> ComponentCatalog.get(c.typeId)!!.pins.map { c.pin(it.id) } }
        // Pins joined here become one node, so ideal wires and bridges add no branches.
        val unions = UnionFind(pins)
        val branches = mutableListOf<Branch>()
        document.wires.forEach { wire ->
            val fault = input.faults.firstOrNull { it.targetId == wire.id }
            when (fault?.kind) {
                // An open wire contributes nothing, which can leave its ends on separate islands.
                FaultKind.OPEN_WIRE -> Unit
                // A high-resistance wire fault becomes a real branch, floored at 1e-6 Ω.
                FaultKind.HIGH_RESISTANCE -> branches += Branch("wire:${wire.id}", wire.from, wire.to, max(fault!!.resistance, 1e-6))
                else -> unions.join(wire.from, wire.to)
            }
        }
        document.components.forEach { component ->
            val model = ComponentCatalog.get(component.typeId)!!.electricalModel
            val componentFaults = input.faults.filter { it.targetId == component.id }
            // Any open-type fault suppresses every branch and segment of the component. The bypass
            // branch below is still added.
            val forcedOpen = componentFaults.any { it.kind in setOf(FaultKind.OPEN_COMPONENT, FaultKind.COIL_OPEN, FaultKind.STUCK_OPEN) }
            val stuckClosed = componentFaults.any { it.kind == FaultKind.STUCK_CLOSED }
            // All HIGH_RESISTANCE faults on a component add up and apply to each of its branches.
            val extraResistance = componentFaults.filter { it.kind == FaultKind.HIGH_RESISTANCE }.sumOf { max(it.resistance, 0.0) }
            val on = state.controls[component.id] == true
            // Contacts follow the coil state of their actuatorId, or of their own id when none is
            // set.
            val activated = state.coils[component.actuatorId ?: component.id] == true
            // Resistance defaults to the component's "r" value plus the fault resistance, floored
            // at 1e-6 Ω.
            fun branch(a: String, b: String, branchId: String = component.id, r: Double = component.value("r"), e: Double = 0.0, ideal: Boolean = false) { if (!forcedOpen) branches += Branch(branchId, component.pin(a), component.pin(b), max(r + extraResistance, 1e-6), e, ideal) }
            fun segment(a: String, b: String, resistance: Double, branchId: String) {
                if (forcedOpen) return
                val total = resistance + extraResistance
                // Exactly zero total resistance merges the pins instead. Example: position 0 makes
                // the 1–W segment 0 Ω, so those pins become one node.
                if (total == 0.0) unions.join(component.pin(a), component.pin(b))
                else branches += Branch(branchId, component.pin(a), component.pin(b), max(total, 1e-6))
            }
            when (model) {
                ElectricalModel.RESISTOR, ElectricalModel.LAMP, ElectricalModel.HEATER -> branch("1", "2")
                // Operating the crossover swaps which B pin each A pin reaches.
                ElectricalModel.CROSSOVER -> { branch("A1", if (on) "B2" else "B1", component.id + ":1"); branch("A2", if (on) "B1" else "B2", component.id + ":2") }
                ElectricalModel.TERMINAL, ElectricalModel.BUSBAR -> if (!forcedOpen) component.forEachPermanentBridge { a,b -> unions.join(a,b) }
                ElectricalModel.SOCKET -> Unit
                // A STUCK_CLOSED fault keeps the contact closed whatever the control says.
                ElectricalModel.SPST, ElectricalModel.MOMENTARY_NO -> if (on || stuckClosed) branch("1", "2")
                ElectricalModel.MOMENTARY_NC, ElectricalModel.LATCHED_NC -> if (!on || stuckClosed) branch("1", "2")
                // C connects to the second catalog pin when off and to the third when on.
                ElectricalModel.SPDT -> branch("C", ComponentCatalog.get(component.typeId)!!.pins.drop(1)[if (on) 1 else 0].id)
                ElectricalModel.DPST -> if (on || stuckClosed) { branch("1", "2", component.id+":1"); branch("3", "4", component.id+":2") }
                // Position is a percentage. Example: r = 1000 at position 25 gives 250 Ω for 1–W
                // and 750 Ω for W–2.
                ElectricalModel.POTENTIOMETER -> { val position = component.value("position") / 100.0; segment("1", "W", component.value("r") * position, component.id+":1"); segment("W", "2", component.value("r") * (1.0 - position), component.id+":2") }
                // The lamp branch is present regardless of the control; only the contact depends
                // on it.
                ElectricalModel.ILLUMINATED_BUTTON -> { if (on || stuckClosed) branch("1", "2", component.id+":contact"); branch("X1", "X2", component.id+":lamp", component.value("lampR")) }
                ElectricalModel.RELAY_NO -> if (activated || stuckClosed) branch("13", "14")
                ElectricalModel.RELAY_NC -> if (!activated || stuckClosed) branch("21", "22")
                ElectricalModel.COIL, ElectricalModel.DELAY_COIL -> branch("A1", "A2")
                // A tripped fuse or breaker leaves no branch, so it opens the circuit.
                ElectricalModel.FUSE, ElectricalModel.BREAKER -> if (component.id !in state.tripped) branch("1", "2")
                ElectricalModel.RCD -> if (component.id !in state.tripped) { branch("Lin", "Lout", component.id+":L"); branch("Nin", "Nout", component.id+":N") }
                // Sources use rs as internal resistance and u as e, and appear only while the
                // power flag is on.
                ElectricalModel.SOURCE_DC -> if (input.powerOn) branch("+", "-", r = component.value("rs"), e = component.value("u"), ideal = true)
                ElectricalModel.SOURCE_AC -> if (input.powerOn) branch("L", "N", r = component.value("rs"), e = component.value("u"), ideal = true)
                ElectricalModel.METER -> Unit
            }
            // The 0.02 Ω bypass joins the first two catalog pins, whatever the component's model.
            if (componentFaults.any { it.kind == FaultKind.BYPASS_COMPONENT }) { val pinList = ComponentCatalog.get(component.typeId)!!.pins; if (pinList.size >= 2) branches += Branch("bypass:${component.id}", component.pin(pinList[0].id), component.pin(pinList[1].id), 0.02) }
        }
        // Ammeters use the shunt floored at 1e-6 Ω; voltmeters use the input resistance floored at
        // 1 Ω.
        meters.forEach { meter -> branches += Branch("meter:${meter.id}", meter.from, meter.to, if (meter.redJack == MeterJack.A) max(meter.shuntResistance, 1e-6) else max(meter.inputResistance, 1.0)) }
        // Ids can collide; for example, a component whose id is "meter:M1" clashes with the branch
        // of an instrument M1.
        if (branches.map { it.id }.distinct().size != branches.size) throw NetworkException("Совпали идентификаторы внутренних электрических ветвей. Измените обозначение конфликтующей детали или прибора.")
        return Network(pins, unions, branches)
    }

    /**
     * Decides each actuator's coil state from the voltage across its coil's A1 and A2 pins in the
     * given solve.
     */
    private fun updateCoils(input: SimulationInput, state: SimulationState, result: NumericResult): SimulationState {
        val coils = state.coils.toMutableMap()
        val pickupStartedAt = state.pickupSince.toMutableMap()
        input.document.components.filter { ComponentCatalog.get(it.typeId)!!.electricalModel in setOf(ElectricalModel.COIL, ElectricalModel.DELAY_COIL) }.forEach { coil ->
            val actuator = coil.actuatorId ?: coil.id
            val faultOpen = input.faults.any { it.targetId == coil.id && it.kind in setOf(FaultKind.OPEN_COMPONENT, FaultKind.COIL_OPEN) }
            // A coil whose pins lie on different islands sees 0 V.
            val connected = result.islands[coil.pin("A1")] == result.islands[coil.pin("A2")]
            val voltage = if (connected) abs(result.voltages.getValue(coil.pin("A1")) - result.voltages.getValue(coil.pin("A2"))) else 0.0
            val old = coils[actuator] == true
            // Uses hysteresis: pickup to energise, dropout to stay energised. Example: pickup 18
            // and dropout 9 with 12 V keeps an energised coil on but never pulls in a released
            // one.
            if (input.powerOn && !faultOpen && voltage >= coil.value(if (old) "dropout" else "pickup")) {
                // An on-delay relay switches on only after the pickup voltage
                // has held for its configured delay.
                if (coil.typeId == "OnDelayRelay" && !old) {
                    // The pickup timer starts at the first sub-step where pickup voltage is seen.
                    val started = pickupStartedAt.getOrPut(actuator) { input.timeSeconds }
                    val elapsed = input.timeSeconds - started
                    // The 1e-10 margin keeps floating-point step sums from missing the delay.
                    // Example: a 0.5 s delay is reached after 50 sub-steps of 0.01 s.
                    coils[actuator] = elapsed + 1e-10 >= coil.value("delay")
                    if (coils[actuator] == true) pickupStartedAt.remove(actuator)
                } else {
                    coils[actuator] = true
                    pickupStartedAt.remove(actuator)
                }
            } else {
                // Power off, an open coil fault or too low a voltage releases the coil and clears
                // its timer.
                coils[actuator] = false
                pickupStartedAt.remove(actuator)
            }
        }
        return state.copy(coils = coils, pickupSince = pickupStartedAt)
    }

    /**
     * Advances fuse and breaker heat and the breaker and RCD time delays by dt, then adds devices
     * that cross their limits to the tripped set.
     */
    private fun updateProtection(input: SimulationInput, state: SimulationState, result: NumericResult, dt: Double): SimulationState {
        val heat = state.heat.toMutableMap()
        val tripped = state.tripped.toMutableSet()
        val overcurrentStartedAt = state.overcurrentSince.toMutableMap()
        input.document.components.forEach { component ->
            val model = ComponentCatalog.get(component.typeId)!!.electricalModel
            // Tripped devices stay tripped; nothing here clears the set.
            if (component.id in tripped) return@forEach
            val current = abs(result.currents[component.id] ?: 0.0)
            when (model) {
                ElectricalModel.FUSE, ElectricalModel.BREAKER -> {
                    val cooling = component.value("cooling")
                    // A fuse heats with I²; a breaker heats only with the excess of I² over
                    // rated².
                    val source = if (model == ElectricalModel.BREAKER) max(0.0, current * current - component.value("rated").pow(2.0)) else current * current
                    val oldHeat = heat[component.id] ?: 0.0
                    // Exact step of dH/dt = source − cooling·H. Example: cooling 0, 2 A and dt
                    // 0.01 add 0.04 to the heat.
                    val nextHeat = if (cooling == 0.0) oldHeat + source * dt else oldHeat * exp(-cooling * dt) + source / cooling * (1.0 - exp(-cooling * dt))
                    heat[component.id] = nextHeat
                    if (nextHeat + 1e-10 >= component.value("i2t")) tripped += component.id
                    if (model == ElectricalModel.BREAKER) {
                        if (current >= component.value("instant")) {
                            // The instantaneous element trips once the
                            // overcurrent has lasted for instantDelay.
                            val started = overcurrentStartedAt.getOrPut(component.id) { input.timeSeconds - dt }
                            // The timer is back-dated by dt, so the first overcurrent sub-step
                            // already counts as dt elapsed.
                            if (input.timeSeconds - started + 1e-10 >= component.value("instantDelay")) tripped += component.id
                        } else overcurrentStartedAt.remove(component.id)
                    }
                }
                ElectricalModel.RCD -> {
                    // Residual is the absolute sum of the L and N branch currents, so equal and
                    // opposite currents cancel.
                    val residual = abs((result.currents["${component.id}:L"] ?: 0.0) + (result.currents["${component.id}:N"] ?: 0.0))
                    if (residual + 1e-10 >= component.value("residual")) {
                        val started = overcurrentStartedAt.getOrPut(component.id) { input.timeSeconds - dt }
                        // Like the instantaneous element, an RCD trips only after residual current
                        // has lasted for its delay.
                        if (input.timeSeconds - started + 1e-10 >= component.value("delay")) tripped += component.id
                    } else overcurrentStartedAt.remove(component.id)
                }
                else -> Unit
            }
        }
        return state.copy(heat = heat, tripped = tripped, overcurrentSince = overcurrentStartedAt)
    }

    /**
     * Maps each component, and some sub-parts under "id:suffix" keys, to a display state derived
     * from the final solve and the stable state.
     */
    private fun deviceStates(input: SimulationInput, state: SimulationState, result: NumericResult): Map<String, DeviceState> {
        val states = mutableMapOf<String, DeviceState>()
        input.document.components.forEach { component ->
            states[component.id] = when (ComponentCatalog.get(component.typeId)!!.electricalModel) {
                ElectricalModel.COIL, ElectricalModel.DELAY_COIL -> if (state.coils[component.actuatorId ?: component.id] == true) DeviceState.ENERGIZED else DeviceState.DEENERGIZED
                // Each pole is CLOSED when its branch exists; the whole DPST is CLOSED only if
                // both poles are.
                ElectricalModel.DPST -> (if (result.currents.containsKey("${component.id}:1")) DeviceState.CLOSED else DeviceState.OPEN).also { first -> states["${component.id}:1"] = first; states["${component.id}:2"] = if (result.currents.containsKey("${component.id}:2")) DeviceState.CLOSED else DeviceState.OPEN }.let { first -> if (first == DeviceState.CLOSED && states["${component.id}:2"] == DeviceState.CLOSED) DeviceState.CLOSED else DeviceState.OPEN }
                ElectricalModel.ILLUMINATED_BUTTON -> lampDeviceState(result.powers["${component.id}:lamp"]?:0.0, component.value("pnom")).also{ states["${component.id}:lamp"]=it; states["${component.id}:contact"] = if(result.currents.containsKey("${component.id}:contact"))DeviceState.CLOSED else DeviceState.OPEN }
                ElectricalModel.FUSE, ElectricalModel.BREAKER, ElectricalModel.RCD -> if (component.id in state.tripped) DeviceState.TRIPPED else DeviceState.CLOSED
                ElectricalModel.LAMP -> lampDeviceState(result.powers[component.id]?:0.0, component.value("pnom"))
                // A heater is HEATING only with external power and more than 1e-6 W of
                // dissipation.
                ElectricalModel.HEATER -> if (!externalPowerOn(input)) DeviceState.IDLE else (result.powers[component.id]?:0.0).let{if(it>1e-6) DeviceState.HEATING else DeviceState.IDLE}
                // Closed means a branch with this id exists in the solve; the current's value is
                // not checked.
                ElectricalModel.SPST, ElectricalModel.MOMENTARY_NO, ElectricalModel.MOMENTARY_NC, ElectricalModel.RELAY_NO, ElectricalModel.RELAY_NC, ElectricalModel.LATCHED_NC -> if (component.id in result.currents) DeviceState.CLOSED else DeviceState.OPEN
                ElectricalModel.BUSBAR -> if (input.faults.any { f -> f.targetId == component.id && f.kind in setOf(FaultKind.OPEN_COMPONENT, FaultKind.COIL_OPEN, FaultKind.STUCK_OPEN) }) DeviceState.OPEN else DeviceState.CLOSED
                // An unconnected socket is OPEN; otherwise it is ENERGIZED above 1e-6 V between L
                // and N.
                ElectricalModel.SOCKET -> if (result.islands[component.pin("L")] != result.islands[component.pin("N")]) DeviceState.OPEN else if (abs(result.voltages.getValue(component.pin("L"))-result.voltages.getValue(component.pin("N")))>1e-6) DeviceState.ENERGIZED else DeviceState.DEENERGIZED
                else -> DeviceState.CLOSED
            }
        }
        return states
    }

    /**
     * Converts the lamp brightness class from LampBehavior into a device state.
     */
    private fun lampDeviceState(power: Double, nominal: Double) = when(LampBehavior.classify(power, nominal)){ LampState.DARK->DeviceState.DARK; LampState.DIM->DeviceState.DIM; LampState.ON->DeviceState.ON }

    /**
     * The checks run in a fixed order, so the first failing one decides the reason: points, black
     * jack, blown fuse, red jack, then mode-specific checks.
     */
    private fun measure(input: SimulationInput, state: SimulationState, meter: MeterConnection, result: NumericResult, baselineIslands: Map<PinRef, Int>, resistanceProfile: ResistanceTest?): Measurement {
        val unit = if (meter.mode == MeterMode.A) "А" else if (meter.mode in setOf(MeterMode.OHM, MeterMode.CONTINUITY)) "Ω" else "В"
        if (!input.document.hasPin(meter.from) || !input.document.hasPin(meter.to)) return measureReading(meter, input, state, unit, reason = MeasurementReason.INVALID_POINTS)
        if (!meter.blackInCom) return measureReading(meter, input, state, unit, reason = MeasurementReason.WRONG_JACK)
        if (meter.redJack == MeterJack.A && meter.id in state.tripped) return measureReading(meter, input, state, unit, reason = MeasurementReason.FUSE_BLOWN)
        if (if (meter.mode == MeterMode.A) meter.redJack != MeterJack.A else meter.redJack != MeterJack.V) return measureReading(meter, input, state, unit, reason = MeasurementReason.WRONG_JACK)
        if (meter.mode in setOf(MeterMode.OHM, MeterMode.CONTINUITY)) {
            if (externalPowerOn(input)) return measureReading(meter, input, state, unit, reason = MeasurementReason.LIVE_RESISTANCE)
            // Only the meter that settle chose as the resistance source has a profile; any other
            // resistance meter reports SOLVER_ERROR.
            val test = resistanceProfile?.takeIf { it.meterId == meter.id }
                ?: return measureReading(meter, input, state, unit, reason = MeasurementReason.SOLVER_ERROR)
            return test.reason?.let { measureReading(meter, input, state, unit, reason = it) }
                ?: measureReading(meter, input, state, unit, value = test.resistance, audioContinuity = meter.mode == MeterMode.CONTINUITY && test.resistance != null && test.resistance <= meter.continuityThreshold)
        }
        // While an ohm test runs, readings are judged against the DC profile.
        val activeProfile = if (resistanceProfile != null) ModelProfile.DC_RESISTIVE else input.document.modelProfile
        if (meter.mode == MeterMode.V_AC && activeProfile != ModelProfile.AC_SINGLE_PHASE_RESISTIVE_RMS || (meter.mode == MeterMode.V_DC && activeProfile != ModelProfile.DC_RESISTIVE)) return measureReading(meter, input, state, unit, reason = MeasurementReason.WRONG_MODE)
        // An ammeter reads the signed current of its own branch, or 0.0 if that branch is missing.
        val value = if (meter.mode == MeterMode.A) (result.currents["meter:${meter.id}"] ?: 0.0) else {
            // Uses the islands that include the ohm reference branch, so probes joined only
            // through it are not floating.
            if (baselineIslands[meter.from] != baselineIslands[meter.to]) return measureReading(meter, input, state, unit, reason = MeasurementReason.FLOATING)
            val difference = result.voltages.getValue(meter.from) - result.voltages.getValue(meter.to)
            // AC reads the magnitude; DC keeps the sign of from minus to.
            if (meter.mode == MeterMode.V_AC) abs(difference) else difference
        }
        // Range is compared with the magnitude, for both signs.
        if (abs(value) > meter.range) return measureReading(meter, input, state, unit, reason = MeasurementReason.OVERRANGE)
        return measureReading(meter, input, state, unit, value = value)
    }

    /**
     * Stamps each reading with the current time, the circuit revision, a snapshot of the controls
     * and the power flag, so it can be matched to the state that produced it.
     */
    private fun measureReading(
        meter: MeterConnection,
        input: SimulationInput,
        state: SimulationState,
        unit: String,
        value: Double? = null,
        reason: MeasurementReason? = null,
        audioContinuity: Boolean = false,
    ) = Measurement(meter.id, meter.mode, meter.from, meter.to, value, reason, input.timeSeconds, input.document.circuitRevision, state.controls, unit, audioContinuity, input.powerOn)
}
