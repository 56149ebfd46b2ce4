/*
 * Drives EditorHistory with editor commands and checks the documents it returns: adding, wiring,
 * moving and deleting a component, undoing and redoing, and refusing a wire to a pin that does not
 * exist. applied casts each result to EditResult.Applied, so an unexpected rejection fails with a
 * cast error.
 */
package ru.fenvovan.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EditorHistoryTest {
    private fun applied(history: EditorHistory, command: EditorCommand) =
        (history.execute(command) as EditResult.Applied).document

    @Test
    fun addConnectMoveDeleteWithItsWiresThenUndoAndRedo() {
        val history = EditorHistory(CircuitDocument())
        applied(history, EditorCommand.Add(ComponentInstance("G1", "SourceDC24")))
        applied(history, EditorCommand.Add(ComponentInstance("L1", "Lamp24")))
        applied(history, EditorCommand.Connect(Wire("W1", PinRef("G1", "+"), PinRef("L1", "1"))))
        val moved = applied(history, EditorCommand.Move("L1", Placement(x = 200.0, y = 80.0), ViewKind.MOUNTING))
        // The move is recorded only in the MOUNTING layout, under the component id.
        assertEquals(200.0, moved.layout(ViewKind.MOUNTING).placements.getValue("L1").x, 0.0)

        // Deleting L1 also removes W1, the wire attached to it.
        val deleted = applied(history, EditorCommand.DeleteComponent("L1"))
        assertEquals(listOf("G1"), deleted.components.map { it.id })
        assertTrue(deleted.wires.isEmpty())

        // A single undo brings back the wire that the delete removed along with the component.
        val restored = history.undo()
        assertEquals(listOf("W1"), restored.wires.map { it.id })
        assertEquals(deleted.components, history.redo().components)
        // After the redo, the history is back at its newest entry.
        assertFalse(history.canRedo)
    }

    @Test
    fun wireToAMissingPinIsRejected() {
        val history = EditorHistory(CircuitDocument())
        applied(history, EditorCommand.Add(ComponentInstance("G1", "SourceDC24")))
        val result = history.execute(EditorCommand.Connect(Wire("W1", PinRef("G1", "+"), PinRef("G1", "X"))))
        assertTrue(result is EditResult.Rejected)
        assertFalse(history.canRedo)
    }
}
