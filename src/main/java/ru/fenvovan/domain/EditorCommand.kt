/*
 * Describes each document edit as a value covering components, wires, per-view placement and
 * routing, camera and title, with Batch grouping several edits into one command.
 */
package ru.fenvovan.domain

/** Immutable user-level edits. */
sealed interface EditorCommand {
    /**
     * Without explicit arguments, the component gets a default Placement in the mounting view.
     */
    data class Add(
        val component: ComponentInstance,
        val placement: Placement = Placement(),
        val view: ViewKind = ViewKind.MOUNTING,
    ) : EditorCommand

    data class DeleteComponent(val componentId: String) : EditorCommand
    data class SetParameter(val componentId: String, val key: String, val value: Double) : EditorCommand
    data class SetActuator(val componentId: String, val actuatorId: String?) : EditorCommand

    data class Connect(val wire: Wire) : EditorCommand
    data class DeleteWire(val wireId: String) : EditorCommand
    data class SetRoute(val wireId: String, val points: List<Point>, val view: ViewKind) : EditorCommand

    data class Move(
        val componentId: String,
        val placement: Placement,
        val view: ViewKind,
    ) : EditorCommand

    /**
     * Degrees defaults to 90, a quarter turn, within the given view.
     */
    data class Rotate(
        val componentId: String,
        val view: ViewKind,
        val degrees: Int = 90,
    ) : EditorCommand

    data class SetCamera(val view: ViewKind, val camera: Camera) : EditorCommand
    data class Rename(val title: String) : EditorCommand
    /**
     * Commands is typed as EditorCommand, so a Batch may hold nested batches or be empty.
     */
    data class Batch(val commands: List<EditorCommand>) : EditorCommand
}
