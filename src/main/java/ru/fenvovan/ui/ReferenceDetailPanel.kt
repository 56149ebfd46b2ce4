/*
 * Renders the reference card for one component definition directly into the caller's column. It
 * shows a header with the image, name and pin count, then a purpose sentence, then a section that
 * opens and closes. The caller owns the three MutableState flags; this code reads them and passes
 * them to the toggle actions. The expanded flag gates the drawings, the contact list, the
 * connection hint and the parameter toggle. The parametersExpanded flag further gates the
 * parameter rows, and detailRequester lets the caller scroll the open section into view.
 */
package ru.fenvovan.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.fenvovan.domain.ComponentDefinition
import ru.fenvovan.presentation.LearnerLanguage
import java.util.Locale

/**
 * As a ColumnScope extension it emits its header row, texts and sections straight into the
 * caller's column instead of wrapping them in a column of its own.
 */
@Composable
internal fun ColumnScope.ReferenceDetailPanel(
    definition: ComponentDefinition,
    detailRequester: BringIntoViewRequester,
    parametersExpanded: MutableState<Boolean>,
    expanded: MutableState<Boolean>,
    revealDetails: MutableState<Boolean>
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .size(64.dp)
                .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center
        ) {
            // The image receives both the electrical model and the typeId, and its 6 dp padding
            // inside the 64 dp box leaves a 52 dp drawing area.
            HardwareImage(definition.electricalModel, Modifier.fillMaxSize().padding(6.dp), typeId = definition.typeId)
        }
        Column(
            modifier = Modifier.weight(1f).padding(start = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            LearningText(referenceName(definition), style = MaterialTheme.typography.titleMedium)
            // The number is pins.size, so a definition with no pins still gets a line, and
            // LearnerLanguage.counted picks among the three given word forms for that number.
            LearningText(
                "${LearnerLanguage.counted(definition.pins.size, "контакт", "контакта", "контактов")} для подключения",
                Modifier.padding(top = 6.dp),
                MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
        }
    }

    // A purpose tied to the specific typeId wins, and the text falls back to the model-based
    // purpose only when realComponentPurpose returns null.
    LearningText(realComponentPurpose(definition.typeId) ?: componentPurpose(definition.electricalModel),
        Modifier.padding(top = 12.dp),
        MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
        linkTerms = true)

    // The requester is attached to this column, so a bring-into-view request targets the toggle
    // button and drawings rather than the header above.
    Column(
        modifier = Modifier.fillMaxWidth().bringIntoViewRequester(detailRequester),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Keyed on the state object so the action is rebuilt only if the caller passes a different
        // state.
        TextButton(
            onClick = remember(expanded) { ToggleExpandedAction(expanded, revealDetails) },
            modifier = Modifier.heightIn(min = 48.dp),
            contentPadding = PaddingValues(horizontal = 0.dp)
        ) { ReferenceExpandLabel(expanded) }
        if (expanded.value) {
            HorizontalDivider(
                modifier = Modifier.padding(bottom = 12.dp),
                color = MaterialTheme.colorScheme.outlineVariant
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Equal weights split the row in half, with the real = false drawing on the left
                // and the real = true drawing on the right.
                ReferenceDrawing(definition, real = false, modifier = Modifier.weight(1f))
                ReferenceDrawing(definition, real = true, modifier = Modifier.weight(1f))
            }
        }
    }

    // The same flag is checked again because the contacts, hint and parameters sit outside the
    // requester column and are laid out below it.
    if (expanded.value) {
        LearningText(
            "Контакты — точки подключения провода",
            Modifier.padding(top = 16.dp, bottom = 8.dp),
            style = MaterialTheme.typography.titleSmall
        )

        // Each contact line gets its first character upper-cased with Locale.ROOT, so "плюс"
        // becomes "Плюс". An empty line is passed through unchanged because substring(0, 1) would
        // throw on it.
        definition.pins.forEach { pin ->
            val line = referenceContact(definition, pin).let { text ->
                if (text.isEmpty()) text else text.substring(0, 1).uppercase(Locale.ROOT) + text.substring(1)
            }
            LearningText(line, Modifier.padding(vertical = 3.dp), style = MaterialTheme.typography.bodyMedium)
        }

        val connectionHint = referenceConnectionHint(definition.electricalModel)
        // The hint line is skipped entirely when the helper returns an empty string for this
        // model.
        if (connectionHint.isNotEmpty()) {
            LearningText(connectionHint, Modifier.padding(top = 10.dp),
                MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                linkTerms = true)
        }

        // The parameter toggle is only created when there are parameters, so parametersExpanded
        // has no effect for definitions without any.
        if (definition.parameters.isNotEmpty()) {
            TextButton(
                onClick = remember(parametersExpanded) { ToggleParametersAction(parametersExpanded) },
                modifier = Modifier.heightIn(min = 48.dp),
                contentPadding = PaddingValues(horizontal = 0.dp)
            ) { ReferenceParametersLabel(parametersExpanded) }
            if (parametersExpanded.value) {
                definition.parameters.forEach { (key, value) ->
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top) {
                        // The "position" key gets a fixed label, and every other key takes its
                        // name from parameterCopy for this model.
                        LearningText(
                            if (key == "position") "Положение ползунка"
                            else parameterCopy(key, definition.electricalModel).name,
                            Modifier.weight(1f),
                            style = MaterialTheme.typography.bodySmall)
                        // The value column has no weight, so it takes its natural width and the
                        // name column fills the rest.
                        LearningText(referenceValue(value), fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.bodySmall)
                    }
                }
                // This note follows the parameter rows and shows only while they are open.
                LearningText(
                    "В заданиях значения могут отличаться — смотрите условие и свойства выбранной детали.",
                    Modifier.padding(top = 8.dp),
                    MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
