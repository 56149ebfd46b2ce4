/*
 * Renders one wire row of a lazy list. The class serves as the item-content lambda and wraps
 * WireEditorContent in a rounded, full-width card. The suggested wire is highlighted. The
 * selection state and the mutable deletedAtRevisionState are passed to the editor unchanged.
 */
package ru.fenvovan.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.fenvovan.domain.Wire
import ru.fenvovan.presentation.WorkshopController

internal class WireItemContent(
    private val items: List<Wire>,
    private val suggestedWire: String?,
    private val selectionState: State<EditorState>,
    private val controller: WorkshopController,
    private val editable: Boolean,
    private val deletedAtRevisionState: MutableState<Long?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws, so the lazy list must be sized from this same list.
        val wire = items[index]
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = if (wire.id == suggestedWire) {
                MaterialTheme.colorScheme.primaryContainer
            } else {
                MaterialTheme.colorScheme.surfaceContainerLow
            },
            // Selected and suggested wires get an outline
            border = if (selectionState.value.selected == wire.id || wire.id == suggestedWire) {
                BorderStroke(1.dp, blue)
            } else {
                null
            }
        ) {
            WireEditorContent(
                controller = controller,
                wire = wire,
                editable = editable,
                deletedAtRevisionState = deletedAtRevisionState,
                selectionState = selectionState,
            )
        }
    }
}
