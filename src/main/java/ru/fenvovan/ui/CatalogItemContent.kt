/*
 * Draws one row of a lazy catalog list: a picture, a title, a short purpose text, and then either
 * a status label or an action button. Each row asks the controller whether a removed lesson part
 * of its type can be returned. That answer, together with whether the item is the multimeter,
 * picks the spoken action, the purpose text and the button content. Power-source items show a
 * label instead of a button whenever a source is already set.
 */
package ru.fenvovan.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.fenvovan.domain.ComponentDefinition
import ru.fenvovan.domain.ComponentInstance
import ru.fenvovan.domain.ElectricalModel
import ru.fenvovan.domain.isPowerSource
import ru.fenvovan.presentation.WorkshopController

/**
 * Holds the list data and callbacks that every row shares; `ItemContent` reads `items` by
 * position. When `source` is non-null it is compared with each power-source item.
 */
internal class CatalogItemContent(
    private val items: List<ComponentDefinition>,
    private val controller: WorkshopController,
    private val source: ComponentInstance?,
    private val editable: Boolean,
    private val onAdded: (ComponentDefinition) -> Unit,
    private val onInstrument: () -> Unit
) {
    @Composable
    fun ItemContent(scope: LazyItemScope, index: Int) {
        // `index` must lie within `items`, or the lookup throws.
        val item = items[index]
        // The multimeter is found by an exact type id match and is opened as an instrument rather
        // than added to the circuit.
        val instrument = item.typeId == "Multimeter"
        // A non-null result lends its own label to both the action text and the purpose text.
        val recoverable = controller.recoverableLessonComponent(item.typeId)
        // The instrument check comes first, so a multimeter never gets the return wording, even
        // when `recoverable` is set.
        val action = when {
            instrument -> "Открыть ${item.label}"
            recoverable != null -> "Вернуть ${recoverable.label}"
            else -> "Добавить ${item.label}"
        }
        // The row's corners are clipped before the background is drawn, so the fill takes the
        // rounded shape; the padding is applied last, so it sits inside the fill.
        Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surfaceContainerLow).padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            HardwareImage(item.electricalModel, Modifier.size(58.dp), typeId = item.typeId)
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                LearningText(
                    item.label,
                    style = MaterialTheme.typography.titleSmall
                )
                LearningText(
                    when {
                        // The recoverable text includes that part's label, so it gets no term
                        // links and four lines instead of three.
                        instrument -> "Измерить участок цепи"; recoverable != null -> "Вернуть удалённую деталь ${recoverable.label} с исходными настройками. Провода соедините заново."
                        // The AC source gets fixed text. Every other item first tries a purpose by
                        // type id and falls back to a generic one for its electrical model when
                        // that gives null.
                        item.electricalModel == ElectricalModel.SOURCE_AC -> "Переменное питание между L и N."
                        else -> realComponentPurpose(item.typeId) ?: componentPurpose(item.electricalModel)
                    },
                    maxLines = if (recoverable == null) 3 else 4,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                    linkTerms = recoverable == null,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Only power-source items can be blocked, and only while some source is set. No button
            // is drawn then, so this row cannot add a second source.
            val alreadyAdded = source != null && item.electricalModel.isPowerSource()
            // `source` is a constructor `val`, so it smart-casts to non-null here. The label marks
            // the same type as placed and any other type as "a source exists".
            if (alreadyAdded) Text(
                if (source.typeId == item.typeId) "✓ В схеме" else "Есть источник",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            ) else Button(
                onClick = { if (instrument) onInstrument() else controller.addComponent(item.typeId).onSuccess { onAdded(item) } },
                modifier = Modifier.heightIn(min = 48.dp).semantics(mergeDescendants = true) { contentDescription = action },
                enabled = editable || instrument,
                shape = RoundedCornerShape(10.dp),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp)
            ) { if (instrument) Text("Открыть", maxLines = 1, overflow = TextOverflow.Ellipsis) else CatalogButtonContent(instrument, recoverable) }
        }
    }
}
