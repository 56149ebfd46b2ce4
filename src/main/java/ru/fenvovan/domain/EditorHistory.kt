/*
 * Keeps an undoable history of CircuitDocument snapshots. execute applies commands through
 * CommandReducer and, on a real change, stacks the old snapshot in past and clears future. undo
 * and redo move snapshots between the two stacks, and dirty compares the current document against
 * the snapshot taken by markSaved.
 */
package ru.fenvovan.domain

class EditorHistory(initial: CircuitDocument, private val capacity: Int = 200) {
    var document: CircuitDocument = initial
        private set
    private val past = mutableListOf<CircuitDocument>()
    private val future = mutableListOf<CircuitDocument>()

    private var saved: CircuitDocument = initial

    val canUndo: Boolean get() = past.isNotEmpty()
    val canRedo: Boolean get() = future.isNotEmpty()
    /**
     * Revisions are zeroed on both sides, so undoing back to the saved snapshot reads as clean
     * even though restored raised its revisions.
     */
    val dirty: Boolean get() = logical(document) != logical(saved)

    fun markSaved() { saved = document }

    fun execute(command: EditorCommand): EditResult {
        val result = CommandReducer.reduce(document, command)
        if (result is EditResult.Applied && result.document != document) {
            // Camera moves, alone or in a batch made only of them, change the document but add no
            // undo step and keep redo intact.
            if (!cameraOnly(command)) {
                past += document
                // Drops the oldest snapshot so past holds at most capacity entries.
                if (past.size > capacity) past.removeAt(0)
                future.clear()
            }
            document = result.document
        }
        return result
    }

    fun undo(): CircuitDocument {
        if (past.isNotEmpty()) { future += document; document = restored(past.removeAt(past.lastIndex)) }
        return document
    }

    fun redo(): CircuitDocument {
        if (future.isNotEmpty()) { past += document; document = restored(future.removeAt(future.lastIndex)) }
        return document
    }

    private fun cameraOnly(command: EditorCommand): Boolean = when (command) {
        is EditorCommand.SetCamera -> true
        is EditorCommand.Batch -> command.commands.all(::cameraOnly)
        else -> false
    }

    /** Возвращает снимок из истории, сохраняя текущие камеры и продвигая ревизии. */
    private fun restored(target: CircuitDocument): CircuitDocument {
        val changedCircuit = target.components != document.components ||
            target.wires != document.wires || target.modelProfile != document.modelProfile
        val revision = document.circuitRevision + if (changedCircuit) 1 else 0
        val layouts = ViewKind.entries.associateWith { kind ->
            val restored = target.layout(kind)
            val current = document.layout(kind)
            restored.copy(
                camera = current.camera,
                viewRevision = maxOf(restored.viewRevision, current.viewRevision) + 1,
            )
        }
        return target.copy(circuitRevision = revision, layouts = layouts)
    }

    private fun logical(d: CircuitDocument) =
        d.copy(circuitRevision = 0, layouts = d.layouts.mapValues { it.value.copy(viewRevision = 0) })
}
