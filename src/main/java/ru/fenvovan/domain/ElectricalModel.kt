/*
 * Lists the electrical element kinds a component can use, marked serializable so
 * kotlinx.serialization can encode it.
 */
package ru.fenvovan.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ElectricalModel {
    SOURCE_DC, SOURCE_AC, RESISTOR, LAMP, SPST, SPDT, CROSSOVER, MOMENTARY_NO, MOMENTARY_NC,
    TERMINAL, COIL, RELAY_NO, RELAY_NC, DELAY_COIL, FUSE, BREAKER, RCD, METER,
    LATCHED_NC, DPST, SOCKET, BUSBAR, POTENTIOMETER, HEATER, ILLUMINATED_BUTTON
}
