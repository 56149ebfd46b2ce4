/*
 * Checks circuit documents and their electrical models against fixed rules. supports says whether
 * a model profile can simulate a given electrical model, and isPowerSource marks the DC and AC
 * sources. validateDocument runs its checks in a fixed order and collects every failure instead of
 * stopping at the first, so an empty list means the document passed. Document-wide checks add at
 * most one issue each, while the parameter and wire checks add one issue per offending component
 * or wire.
 */
package ru.fenvovan.domain

/**
 * DC sources and both coil kinds need the DC profile, and an AC source needs the AC RMS profile;
 * any other model works under either profile.
 */
fun ModelProfile.supports(model: ElectricalModel): Boolean = when (model) {
    ElectricalModel.SOURCE_DC, ElectricalModel.COIL, ElectricalModel.DELAY_COIL -> this == ModelProfile.DC_RESISTIVE
    ElectricalModel.SOURCE_AC -> this == ModelProfile.AC_SINGLE_PHASE_RESISTIVE_RMS
    else -> true
}

fun ElectricalModel.isPowerSource(): Boolean = this == ElectricalModel.SOURCE_DC || this == ElectricalModel.SOURCE_AC


fun validateDocument(document: CircuitDocument): List<ValidationIssue> {
    val result = mutableListOf<ValidationIssue>()
    if (document.schemaVersion != 1) result += ValidationIssue(ValidationCode.SCHEMA_VERSION, "Версия документа ${document.schemaVersion} не поддерживается")
    // One issue covers any number of blank ids across the document, components and wires.
    if (document.id.isBlank() || document.components.any { it.id.isBlank() } || document.wires.any { it.id.isBlank() }) result += ValidationIssue(ValidationCode.DUPLICATE_ID, "Идентификатор не может быть пустым")
    // Non-finite values, references to missing components or wires, routes over 1000 points and
    // zoom outside the inclusive camera range fail here, and one issue covers all layouts.
    if (document.layouts.values.any { layout ->
        layout.placements.any { (id, placement) -> document.component(id) == null || !placement.x.isFinite() || !placement.y.isFinite() } ||
            layout.wireRoutes.any { (id, points) -> document.wires.none { it.id == id } || points.size > 1000 || points.any { !it.x.isFinite() || !it.y.isFinite() } } ||
            !layout.camera.x.isFinite() || !layout.camera.y.isFinite() || !layout.camera.zoom.isFinite() || layout.camera.zoom !in GeometryLimits.MIN_CAMERA_ZOOM..GeometryLimits.MAX_CAMERA_ZOOM
    }) result += ValidationIssue(ValidationCode.INVALID_PARAMETER, "Недопустимая геометрия или ссылка в представлении")
    // A NaN compares false here and passes, but the previous check already reports it.
    if (document.layouts.values.any { layout ->
        layout.placements.values.any { kotlin.math.abs(it.x) > GeometryLimits.MAX_COORDINATE_DP || kotlin.math.abs(it.y) > GeometryLimits.MAX_COORDINATE_DP } ||
            layout.wireRoutes.values.any { points -> points.any { kotlin.math.abs(it.x) > GeometryLimits.MAX_COORDINATE_DP || kotlin.math.abs(it.y) > GeometryLimits.MAX_COORDINATE_DP } } ||
            kotlin.math.abs(layout.camera.x) > GeometryLimits.MAX_COORDINATE_DP || kotlin.math.abs(layout.camera.y) > GeometryLimits.MAX_COORDINATE_DP
    }) result += ValidationIssue(ValidationCode.LIMIT_EXCEEDED, "Координаты деталей, трасс и камеры должны быть в пределах ±10000 dp. Исходный файл не изменён.")
    if (document.components.size > 200 || document.wires.size > 500) {
        result += ValidationIssue(ValidationCode.LIMIT_EXCEEDED, "Предел импорта: 200 компонентов и 500 проводов")
    }
    if (document.components.map { it.id }.distinct().size != document.components.size || document.wires.map { it.id }.distinct().size != document.wires.size) {
        result += ValidationIssue(ValidationCode.DUPLICATE_ID, "Повторяющийся идентификатор")
    }
    document.components.forEach { instance ->
        val definition = ComponentCatalog.get(instance.typeId)
        if (definition == null) {
            result += ValidationIssue(ValidationCode.UNKNOWN_TYPE, "Неизвестная деталь ${instance.typeId}", instance.id)
        } else instance.parameters.forEach { (name, value) ->
            val rule = definition.parameters[name]
            // Only parameters present on the instance are checked; an unknown name or a NaN fails,
            // and both bounds are inclusive.
            if (rule == null || !value.isFinite() || value < rule.min || value > rule.max) {
                result += ValidationIssue(ValidationCode.INVALID_PARAMETER, "Недопустимое значение $name у ${instance.label}", instance.id)
            }
        }
    }
    // Endpoint pairs are unordered sets, so a wire A→B followed by B→A counts as a duplicate.
    val pairs = mutableSetOf<Set<PinRef>>()
    document.wires.forEach { wire ->
        if (!document.hasPin(wire.from) || !document.hasPin(wire.to)) result += ValidationIssue(ValidationCode.DANGLING_PIN, "Провод ${wire.id} ссылается на отсутствующий вывод", wire.id)
        if (wire.from == wire.to) result += ValidationIssue(ValidationCode.SELF_CONNECTION, "Нельзя соединить вывод с собой", wire.id)
        if (!pairs.add(setOf(wire.from, wire.to))) result += ValidationIssue(ValidationCode.DUPLICATE_WIRE, "Эти выводы уже соединены", wire.id)
    }
    // Components whose type is not in the catalog are skipped here, since they were already
    // reported as unknown.
    val sources = document.components.mapNotNull { ComponentCatalog.get(it.typeId)?.electricalModel }.count { it.isPowerSource() }
    if (sources > 1) result += ValidationIssue(ValidationCode.SOURCE_CONFLICT, "Учебный профиль допускает один источник")
    return result
}
