/*
 * Declares a lazily built DrawableResource for each packaged hardware and lesson image, and
 * registers them by name. Each property is an extension on Res.drawable, so callers reach an image
 * as Res.drawable.<name>. Each value pairs the id "drawable:<name>" with one file path under MD.
 * The collector function at the end reads every property once and copies it into a map the caller
 * supplies, which lets an image be found by a runtime string instead of a compile-time property.
 * Because every value is lazy, nothing is built until a property is read or the collector runs.
 */
package ru.fenvovan.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Every path below is built from this prefix, so it must match the folder the files are packaged
 * under. Changing it moves the lookup for all 39 drawables at once. For example, hardware_fuse
 * resolves to composeResources/ru.fenvovan.resources/drawable/hardware_fuse.png.
 */
private const val MD: String = "composeResources/ru.fenvovan.resources/"

/**
 * The by lazy delegate builds the DrawableResource on the first read and returns that same
 * instance on every later read, so two reads compare identical. The default lazy mode synchronizes
 * that first build, so concurrent first reads still get one object. As a top-level extension
 * property it has no backing field on Res.drawable itself. The property name, the id suffix and
 * the file name are kept equal only by hand.
 */
public val Res.drawable.hardware_breaker: DrawableResource by lazy {
      // The first argument is the resource id, "drawable:" plus the name. The set holds exactly
      // one ResourceItem with an empty qualifier set, so there is only one variant and no locale,
      // theme or density qualifier can pick a different file. The trailing -1, -1 are the offset
      // and size arguments, and -1 for both leaves the item pointing at the whole file instead of
      // a byte range.
      DrawableResource(
      "drawable:hardware_breaker",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/hardware_breaker.png", -1, -1),
    )
)
}

public val Res.drawable.hardware_busbar: DrawableResource by lazy {
      DrawableResource(
      "drawable:hardware_busbar",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/hardware_busbar.png", -1, -1),
    )
)
}

public val Res.drawable.hardware_double_pole_switch: DrawableResource by lazy {
      DrawableResource(
      "drawable:hardware_double_pole_switch",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/hardware_double_pole_switch.png", -1, -1),
    )
)
}

public val Res.drawable.hardware_emergency_stop: DrawableResource by lazy {
      DrawableResource(
      "drawable:hardware_emergency_stop",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/hardware_emergency_stop.png", -1, -1),
    )
)
}

public val Res.drawable.hardware_float_switch: DrawableResource by lazy {
      DrawableResource(
      "drawable:hardware_float_switch",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/hardware_float_switch.png", -1, -1),
    )
)
}

public val Res.drawable.hardware_fuse: DrawableResource by lazy {
      DrawableResource(
      "drawable:hardware_fuse",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/hardware_fuse.png", -1, -1),
    )
)
}

/**
 * The digits in heater230 are part of the name as it stands. The id, the path and the map key all
 * carry them unchanged, so a rename must change all three plus the collector entry.
 */
public val Res.drawable.hardware_heater230: DrawableResource by lazy {
      DrawableResource(
      "drawable:hardware_heater230",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/hardware_heater230.png", -1, -1),
    )
)
}

public val Res.drawable.hardware_illuminated_button: DrawableResource by lazy {
      DrawableResource(
      "drawable:hardware_illuminated_button",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/hardware_illuminated_button.png", -1, -1),
    )
)
}

public val Res.drawable.hardware_lamp: DrawableResource by lazy {
      DrawableResource(
      "drawable:hardware_lamp",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/hardware_lamp.png", -1, -1),
    )
)
}

public val Res.drawable.hardware_limit_switch: DrawableResource by lazy {
      DrawableResource(
      "drawable:hardware_limit_switch",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/hardware_limit_switch.png", -1, -1),
    )
)
}

public val Res.drawable.hardware_meter: DrawableResource by lazy {
      DrawableResource(
      "drawable:hardware_meter",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/hardware_meter.png", -1, -1),
    )
)
}

public val Res.drawable.hardware_potentiometer: DrawableResource by lazy {
      DrawableResource(
      "drawable:hardware_potentiometer",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/hardware_potentiometer.png", -1, -1),
    )
)
}

public val Res.drawable.hardware_reed_switch: DrawableResource by lazy {
      DrawableResource(
      "drawable:hardware_reed_switch",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/hardware_reed_switch.png", -1, -1),
    )
)
}

public val Res.drawable.hardware_relay: DrawableResource by lazy {
      DrawableResource(
      "drawable:hardware_relay",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/hardware_relay.png", -1, -1),
    )
)
}

public val Res.drawable.hardware_resistor: DrawableResource by lazy {
      DrawableResource(
      "drawable:hardware_resistor",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/hardware_resistor.png", -1, -1),
    )
)
}

public val Res.drawable.hardware_socket230: DrawableResource by lazy {
      DrawableResource(
      "drawable:hardware_socket230",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/hardware_socket230.png", -1, -1),
    )
)
}

public val Res.drawable.hardware_source: DrawableResource by lazy {
      DrawableResource(
      "drawable:hardware_source",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/hardware_source.png", -1, -1),
    )
)
}

public val Res.drawable.hardware_switch: DrawableResource by lazy {
      DrawableResource(
      "drawable:hardware_switch",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/hardware_switch.png", -1, -1),
    )
)
}

public val Res.drawable.hardware_terminal: DrawableResource by lazy {
      DrawableResource(
      "drawable:hardware_terminal",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/hardware_terminal.png", -1, -1),
    )
)
}

public val Res.drawable.hardware_thermal_nc: DrawableResource by lazy {
      DrawableResource(
      "drawable:hardware_thermal_nc",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/hardware_thermal_nc.png", -1, -1),
    )
)
}

/**
 * From here on the images are .webp rather than .png. Every lesson_ entry uses .webp and every
 * hardware_ entry above uses .png. The extension is written into the path literally, so a lesson
 * image re-exported as .png is not found until its path here changes too.
 */
public val Res.drawable.lesson_apartment_supply: DrawableResource by lazy {
      DrawableResource(
      "drawable:lesson_apartment_supply",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/lesson_apartment_supply.webp", -1, -1),
    )
)
}

public val Res.drawable.lesson_backup_source: DrawableResource by lazy {
      DrawableResource(
      "drawable:lesson_backup_source",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/lesson_backup_source.webp", -1, -1),
    )
)
}

public val Res.drawable.lesson_cable_sections: DrawableResource by lazy {
      DrawableResource(
      "drawable:lesson_cable_sections",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/lesson_cable_sections.webp", -1, -1),
    )
)
}

public val Res.drawable.lesson_circuit_parts: DrawableResource by lazy {
      DrawableResource(
      "drawable:lesson_circuit_parts",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/lesson_circuit_parts.webp", -1, -1),
    )
)
}

public val Res.drawable.lesson_design_documents: DrawableResource by lazy {
      DrawableResource(
      "drawable:lesson_design_documents",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/lesson_design_documents.webp", -1, -1),
    )
)
}

public val Res.drawable.lesson_diagnosis_handover: DrawableResource by lazy {
      DrawableResource(
      "drawable:lesson_diagnosis_handover",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/lesson_diagnosis_handover.webp", -1, -1),
    )
)
}

public val Res.drawable.lesson_inspection: DrawableResource by lazy {
      DrawableResource(
      "drawable:lesson_inspection",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/lesson_inspection.webp", -1, -1),
    )
)
}

public val Res.drawable.lesson_lighting_controls: DrawableResource by lazy {
      DrawableResource(
      "drawable:lesson_lighting_controls",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/lesson_lighting_controls.webp", -1, -1),
    )
)
}

public val Res.drawable.lesson_multimeter: DrawableResource by lazy {
      DrawableResource(
      "drawable:lesson_multimeter",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/lesson_multimeter.webp", -1, -1),
    )
)
}

public val Res.drawable.lesson_overcurrent_devices: DrawableResource by lazy {
      DrawableResource(
      "drawable:lesson_overcurrent_devices",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/lesson_overcurrent_devices.webp", -1, -1),
    )
)
}

public val Res.drawable.lesson_power_energy: DrawableResource by lazy {
      DrawableResource(
      "drawable:lesson_power_energy",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/lesson_power_energy.webp", -1, -1),
    )
)
}

public val Res.drawable.lesson_protective_conductors: DrawableResource by lazy {
      DrawableResource(
      "drawable:lesson_protective_conductors",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/lesson_protective_conductors.webp", -1, -1),
    )
)
}

public val Res.drawable.lesson_residual_protection: DrawableResource by lazy {
      DrawableResource(
      "drawable:lesson_residual_protection",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/lesson_residual_protection.webp", -1, -1),
    )
)
}

public val Res.drawable.lesson_resistive_load: DrawableResource by lazy {
      DrawableResource(
      "drawable:lesson_resistive_load",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/lesson_resistive_load.webp", -1, -1),
    )
)
}

public val Res.drawable.lesson_safe_work: DrawableResource by lazy {
      DrawableResource(
      "drawable:lesson_safe_work",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/lesson_safe_work.webp", -1, -1),
    )
)
}

public val Res.drawable.lesson_socket_contact: DrawableResource by lazy {
      DrawableResource(
      "drawable:lesson_socket_contact",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/lesson_socket_contact.webp", -1, -1),
    )
)
}

public val Res.drawable.lesson_surge_protection: DrawableResource by lazy {
      DrawableResource(
      "drawable:lesson_surge_protection",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/lesson_surge_protection.webp", -1, -1),
    )
)
}

public val Res.drawable.lesson_terminal_connection: DrawableResource by lazy {
      DrawableResource(
      "drawable:lesson_terminal_connection",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/lesson_terminal_connection.webp", -1, -1),
    )
)
}

/**
 * Worked trace for the last entry: the id becomes "drawable:lesson_wet_location". With MD
 * prepended, the path becomes
 * composeResources/ru.fenvovan.resources/drawable/lesson_wet_location.webp. Nothing in this
 * declaration checks that the file exists; it only stores the two strings.
 */
public val Res.drawable.lesson_wet_location: DrawableResource by lazy {
      DrawableResource(
      "drawable:lesson_wet_location",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/lesson_wet_location.webp", -1, -1),
    )
)
}

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // put replaces any earlier value under the same key, so if the caller's map already holds
  // "hardware_breaker", this file's resource overwrites it. Every key in this function is
  // distinct, so no entry here overwrites another one from this function.
  map.put("hardware_breaker", Res.drawable.hardware_breaker)
  map.put("hardware_busbar", Res.drawable.hardware_busbar)
  map.put("hardware_double_pole_switch", Res.drawable.hardware_double_pole_switch)
  map.put("hardware_emergency_stop", Res.drawable.hardware_emergency_stop)
  map.put("hardware_float_switch", Res.drawable.hardware_float_switch)
  map.put("hardware_fuse", Res.drawable.hardware_fuse)
  map.put("hardware_heater230", Res.drawable.hardware_heater230)
  map.put("hardware_illuminated_button", Res.drawable.hardware_illuminated_button)
  map.put("hardware_lamp", Res.drawable.hardware_lamp)
  map.put("hardware_limit_switch", Res.drawable.hardware_limit_switch)
  map.put("hardware_meter", Res.drawable.hardware_meter)
  map.put("hardware_potentiometer", Res.drawable.hardware_potentiometer)
  map.put("hardware_reed_switch", Res.drawable.hardware_reed_switch)
  map.put("hardware_relay", Res.drawable.hardware_relay)
  map.put("hardware_resistor", Res.drawable.hardware_resistor)
  map.put("hardware_socket230", Res.drawable.hardware_socket230)
  map.put("hardware_source", Res.drawable.hardware_source)
  map.put("hardware_switch", Res.drawable.hardware_switch)
  map.put("hardware_terminal", Res.drawable.hardware_terminal)
  map.put("hardware_thermal_nc", Res.drawable.hardware_thermal_nc)
  // Lesson keys follow the same rule as the hardware ones. The key omits the "drawable:" prefix
  // that the resource id carries, so the map key and the id are different strings for the same
  // entry.
  map.put("lesson_apartment_supply", Res.drawable.lesson_apartment_supply)
  map.put("lesson_backup_source", Res.drawable.lesson_backup_source)
  map.put("lesson_cable_sections", Res.drawable.lesson_cable_sections)
  map.put("lesson_circuit_parts", Res.drawable.lesson_circuit_parts)
  map.put("lesson_design_documents", Res.drawable.lesson_design_documents)
  map.put("lesson_diagnosis_handover", Res.drawable.lesson_diagnosis_handover)
  map.put("lesson_inspection", Res.drawable.lesson_inspection)
  map.put("lesson_lighting_controls", Res.drawable.lesson_lighting_controls)
  map.put("lesson_multimeter", Res.drawable.lesson_multimeter)
  map.put("lesson_overcurrent_devices", Res.drawable.lesson_overcurrent_devices)
  map.put("lesson_power_energy", Res.drawable.lesson_power_energy)
  map.put("lesson_protective_conductors", Res.drawable.lesson_protective_conductors)
  map.put("lesson_residual_protection", Res.drawable.lesson_residual_protection)
  map.put("lesson_resistive_load", Res.drawable.lesson_resistive_load)
  map.put("lesson_safe_work", Res.drawable.lesson_safe_work)
  map.put("lesson_socket_contact", Res.drawable.lesson_socket_contact)
  map.put("lesson_surge_protection", Res.drawable.lesson_surge_protection)
  map.put("lesson_terminal_connection", Res.drawable.lesson_terminal_connection)
  // The list ends here and mirrors the property declarations one to one, in the same order. A
  // drawable declared above but not added here can still be read as a property, but it will be
  // absent from the map.
  map.put("lesson_wet_location", Res.drawable.lesson_wet_location)
}
