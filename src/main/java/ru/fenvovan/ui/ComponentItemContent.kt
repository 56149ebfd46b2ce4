/*
 * Renders one component row of a lazy list. The class serves as the item-content lambda. It takes
 * the instance at the given index, resolves its type through ComponentCatalog and wraps
 * ComponentInstanceContent in a rounded, full-width card. The card's border reads the shared
 * selection state, so the outline moves to whichever instance id is selected.
 */
package ru.fenvovan.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.fenvovan.domain.ComponentCatalog
import ru.fenvovan.domain.ComponentInstance
import ru.fenvovan.presentation.DiagramContact
import ru.fenvovan.presentation.WorkshopController

internal class ComponentItemContent(
    private val items: List<ComponentInstance>,
    private val selectionState: State<EditorState>,
    private val picking: Boolean,
    private val controller: WorkshopController,
    private val lookup: DiagramContact?,
    private val editable: Boolean
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must lie within items, or this throws; the list
        // must be sized from the same items.
        val instance = items[index]
        // Components of an unknown type are not shown
        val definition = ComponentCatalog.get(instance.typeId) ?: return
        // Reading selectionState.value during composition makes a selection change recompose this
        // card: the border is primary only when the selected id equals this instance's id, and
        // outlineVariant otherwise.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, if (selectionState.value.selected == instance.id) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant)
        ) {
            ComponentInstanceContent(picking, definition, controller, instance, lookup, editable, selectionState)
        }
    }
}
