/*
 * Applies one editor command to an immutable circuit document and returns either an updated copy
 * or a rejection with a user-facing message. reduce checks that the targeted component or wire
 * exists and that coordinates are finite, builds the changed copy, then runs validateDocument over
 * the whole result before accepting it. Edits to components or wires raise circuitRevision by one;
 * placement, route, camera and title edits leave it unchanged. changeLayout raises the touched
 * view's viewRevision on every call.
 */
package ru.fenvovan.domain

object CommandReducer {
    fun reduce(document: CircuitDocument, command: EditorCommand): EditResult {
        // Each branch yields the candidate document and how much to add to circuitRevision;
        // branches that return early skip the shared validation at the end.
        val (changed, circuitDelta) = when (command) {
            is EditorCommand.Batch -> {
                // Nested commands run in order on the running result, and each is validated by its
                // own reduce call. The first rejection is returned as is, so no part of the batch
                // is applied.
                var current = document
                command.commands.forEach { nested ->
                    when (val nestedResult = reduce(current, nested)) {
                        is EditResult.Applied -> current = nestedResult.document
                        is EditResult.Rejected -> return nestedResult
                    }
                }
                // Nested steps have already raised circuitRevision one by one, so the total is
                // reset here. For example, revision 5 plus three Adds gives 6, not 8, and a batch
                // of moves keeps 5.
                val logicallyUnchanged = current.components == document.components &&
                    current.wires == document.wires &&
                    current.modelProfile == document.modelProfile
                return EditResult.Applied(
                    current.copy(circuitRevision = document.circuitRevision + if (logicallyUnchanged) 0 else 1),
                )
            }

            is EditorCommand.Add -> {
                val added = document.copy(components = document.components + command.component)
                // The new component gets the same placement in every view kind, so each layout's
                // viewRevision also goes up.
                val withLayout = ViewKind.entries.fold(added) { acc, view ->
                    acc.changeLayout(view) { it.copy(placements = it.placements + (command.component.id to command.placement)) }
                }
                withLayout to 1
            }

            is EditorCommand.DeleteComponent -> {
                if (document.component(command.componentId) == null) return rejected("Деталь уже удалена")
                // Wires with either end on the component are dropped with it, and their routes are
                // removed from every view.
                val removedWireIds = document.wires
                    .filter { it.from.componentId == command.componentId || it.to.componentId == command.componentId }
                    .map { it.id }
                    .toSet()
                val withoutComponent = document.copy(
                    components = document.components.filterNot { it.id == command.componentId },
                    wires = document.wires.filterNot { it.id in removedWireIds },
                )
                val result = ViewKind.entries.fold(withoutComponent) { acc, view ->
                    acc.changeLayout(view) {
                        it.copy(
                            placements = it.placements - command.componentId,
                            wireRoutes = it.wireRoutes.filterKeys { wireId -> wireId !in removedWireIds },
                        )
                    }
                }
                result to 1
            }

            is EditorCommand.Move -> {
                if (document.component(command.componentId) == null) return rejected("Деталь удалена")
                if (!command.placement.x.isFinite() || !command.placement.y.isFinite()) return rejected("Недопустимые координаты")
                // Only the given view changes, so circuitRevision stays the same.
                document.changeLayout(command.view) { it.copy(placements = it.placements + (command.componentId to command.placement)) } to 0
            }

            is EditorCommand.Rotate -> {
                if (document.component(command.componentId) == null) return rejected("Деталь удалена")
                val current = document.layout(command.view).placements[command.componentId] ?: Placement()
                // Kotlin's % keeps the sign of the dividend, so 360 is added before a second
                // modulo to land in 0..359. For example, 90 − 180 = −90 gives (−90 + 360) % 360 =
                // 270.
                val turned = current.copy(rotation = ((current.rotation + command.degrees) % 360 + 360) % 360)
                document.changeLayout(command.view) { it.copy(placements = it.placements + (command.componentId to turned)) } to 0
            }

            is EditorCommand.SetParameter -> {
                if (document.component(command.componentId) == null) return rejected("Деталь удалена")
                val components = document.components.map {
                    // A parameter with an existing key is overwritten.
                    if (it.id != command.componentId) it else it.copy(parameters = it.parameters + (command.key to command.value))
                }
                document.copy(components = components) to 1
            }

            is EditorCommand.SetActuator -> {
                if (document.component(command.componentId) == null) return rejected("Деталь удалена")
                val components = document.components.map {
                    if (it.id != command.componentId) it else it.copy(actuatorId = command.actuatorId)
                }
                document.copy(components = components) to 1
            }

            is EditorCommand.Connect -> document.copy(wires = document.wires + command.wire) to 1

            is EditorCommand.DeleteWire -> {
                if (document.wires.none { it.id == command.wireId }) return rejected("Провод уже удалён")
                val changed = document.copy(wires = document.wires.filterNot { it.id == command.wireId })
                // The deleted wire's route is removed from every view, not only the current one.
                ViewKind.entries.fold(changed) { acc, view ->
                    acc.changeLayout(view) { it.copy(wireRoutes = it.wireRoutes - command.wireId) }
                } to 1
            }

            is EditorCommand.SetRoute -> {
                if (document.wires.none { it.id == command.wireId }) return rejected("Провод удалён")
                if (command.points.any { !it.x.isFinite() || !it.y.isFinite() }) return rejected("Недопустимый маршрут")
                document.changeLayout(command.view) { it.copy(wireRoutes = it.wireRoutes + (command.wireId to command.points)) } to 0
            }

            is EditorCommand.SetCamera -> {
                val camera = command.camera
                // The zoom range is inclusive at both ends of the GeometryLimits bounds.
                if (!camera.x.isFinite() || !camera.y.isFinite() || !camera.zoom.isFinite() || camera.zoom !in GeometryLimits.MIN_CAMERA_ZOOM..GeometryLimits.MAX_CAMERA_ZOOM) {
                    return rejected("Масштаб должен быть от 10% до 400%")
                }
                document.changeLayout(command.view) { it.copy(camera = camera) } to 0
            }

            is EditorCommand.Rename -> document.copy(title = command.title.trim().take(120)) to 0
        }

        val errors = validateDocument(changed)
        // Only the first error message is reported. On rejection the caller keeps the unchanged
        // input document.
        if (errors.isNotEmpty()) return rejected(errors.first().message)
        return EditResult.Applied(changed.copy(circuitRevision = document.circuitRevision + circuitDelta))
    }

    /**
     * The viewRevision goes up by one even when transform changes nothing, so any call here counts
     * as a view edit.
     */
    private fun CircuitDocument.changeLayout(kind: ViewKind, transform: (ViewLayout) -> ViewLayout): CircuitDocument {
        val current = layout(kind)
        return copy(layouts = layouts + (kind to transform(current).copy(viewRevision = current.viewRevision + 1)))
    }
    private fun rejected(message: String) = EditResult.Rejected(message)
}
