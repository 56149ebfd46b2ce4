/*
 * Builds short text labels for circuit contacts and wires, and draws the selection action bar and
 * the removal notice for the workshop screen. SelectionActions collects the controller's state and
 * resolves the selected id to a component or a wire. It then shows a header and buttons whose
 * presence depends on multi-selection, session mode and the lesson's diagnosis progress. The wire
 * header text comes from compactWireEndpoints, which calls compactContactLabel for each end.
 * sameUndoableDocument decides whether two documents match on the parts that undo tracks.
 */
package ru.fenvovan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.fenvovan.domain.CircuitDocument
import ru.fenvovan.domain.ComponentCatalog
import ru.fenvovan.domain.PinRef
import ru.fenvovan.domain.ViewKind
import ru.fenvovan.domain.Wire
import ru.fenvovan.presentation.LearnerLanguage
import ru.fenvovan.presentation.LessonGuidance
import ru.fenvovan.presentation.SessionMode
import ru.fenvovan.presentation.WorkshopController

/**
 * Matches a standard 8-4-4-4-12 hex UUID in either letter case; a label of this shape counts as
 * not chosen by the learner and is replaced by a catalog name.
 */
private val uuidLabel = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")

/**
 * Returns "name.pinId", or the raw "componentId.pinId" when the component is absent. The name is
 * the component's own label unless that label is blank or UUID-shaped.
 */
fun compactContactLabel(document: CircuitDocument, pin: PinRef): String {
    val component = document.component(pin.componentId)
        ?: return "${pin.componentId}.${pin.pinId}"
    val custom = component.label.takeUnless {
        it.isBlank() || uuidLabel.matches(it)
    }
    // The fallback name is the catalog label, or "Деталь" for an unknown type. It gets a 1-based
    // number only when the type occurs more than once; with three components of one type, the
    // second gives "base 2", while a lone component gives just "base".
    val name = custom ?: run {
        // The component itself is in this filtered list, so index is never -1 here.
        val index = document.components
            .filter { it.typeId == component.typeId }
            .indexOfFirst { it.id == component.id }
        val base = ComponentCatalog.get(component.typeId)?.label ?: "Деталь"
        if (document.components.count { it.typeId == component.typeId } > 1) "$base ${index + 1}" else base
    }
    return "$name.${pin.pinId}"
}

fun compactWireEndpoints(document: CircuitDocument, wire: Wire): String =
    "${compactContactLabel(document, wire.from)} ↔ ${compactContactLabel(document, wire.to)}"

@Composable
fun SelectionActions(
    controller: WorkshopController,
    addedId: String?,
    onConnect: () -> Unit,
    onProperties: () -> Unit,
    onDelete: () -> Unit,
    showConnect: Boolean = true,
) {
    // Delegated collection makes the bar recompose on every state change.
    val s by controller.state.collectAsState()
    // The primary selection is tried as a component first and then as a wire id.
    val component = s.document.component(s.selected.orEmpty())
    val wire = s.document.wires.firstOrNull { it.id == s.selected }
    // The bar draws nothing when the selection resolves to neither.
    if (component == null && wire == null) return
    val multiple = s.selectedIds.size > 1
    // With several ids selected, the header shows only their count, and the Connect and Properties
    // buttons are dropped.
    val subject = when {
        multiple -> "Выбрано: ${s.selectedIds.size}"
        component != null -> LearnerLanguage.componentName(s.document, component.id)
        else -> "Провод · ${compactWireEndpoints(s.document, requireNotNull(wire))}"
    }
    val isAdded = component != null && component.id == addedId
    val simulating = s.mode == SessionMode.Running
    val lesson = s.lesson
    // Repair appears only for a single selection in an unrepaired DIAGNOSIS lesson, outside
    // Running and Checking, once LessonGuidance reports observations for the current measurements
    // and repair revision. The explicit lesson != null lets the compiler smart-cast lesson for
    // that call.
    val showRepair = !multiple && lesson?.mode == "DIAGNOSIS" && !s.repaired &&
        s.mode !in setOf(SessionMode.Running, SessionMode.Checking) &&
        lesson != null &&
        LessonGuidance.hasDiagnosticObservations(lesson, s.document, s.measurements, s.repairRevision)
    Column(Modifier.fillMaxWidth()) {
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = if (isAdded) {
                MaterialTheme.colorScheme.primaryContainer
            } else {
                MaterialTheme.colorScheme.surfaceContainerLow
            },
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp),
            ) {
                LearningText(
                    text = if (isAdded) "Добавлено · $subject" else subject,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f).semantics {
                        // A polite live region makes accessibility services announce header
                        // changes without interrupting.
                        liveRegion = LiveRegionMode.Polite
                    },
                )
                IconButton(
                    onClick = { controller.select(null) },
                    modifier = Modifier.size(40.dp).semantics { contentDescription = "Снять выделение" },
                ) { Text("⨯") }
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp),
        ) {
            // Connect needs showConnect, a single component and no running simulation; it is also
            // disabled while Checking.
            if (showConnect && component != null && !multiple && !simulating) TextButton(
                onClick = onConnect,
                enabled = s.mode != SessionMode.Checking,
                modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 8.dp),
            ) { LearningText("Соединить", maxLines = 3) }
            if (!multiple) TextButton(
                onClick = onProperties,
                modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 8.dp),
            ) { LearningText("Свойства", maxLines = 3) }
            if (showRepair) TextButton(
                onClick = controller::repairSelected,
                modifier = Modifier.weight(1f).heightIn(min = 48.dp).semantics {
                    contentDescription = "Исправить выбранную деталь или провод"
                },
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 8.dp),
            ) { LearningText("Исправить", maxLines = 3) }
            // Delete is always shown but is disabled while Checking. During Running it gets a
            // longer label and a 1.6 weight so its text fits beside the other buttons.
            TextButton(
                onClick = onDelete,
                enabled = s.mode != SessionMode.Checking,
                modifier = Modifier.weight(if (simulating) 1.6f else 1f).heightIn(min = 48.dp)
                    .semantics { contentDescription = "Удалить выделенное из схемы" },
                colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 8.dp),
            ) { Text(if (simulating) "Выключить и удалить" else "Удалить") }
        }
    }
}

@Composable
fun RemovalNotice(label: String, canUndo: Boolean, onUndo: () -> Unit) {
    Surface(color = MaterialTheme.colorScheme.secondaryContainer) {
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // One ellipsized line keeps the notice short, and the live region announces each
            // removal.
            LearningText(
                "Удалено: $label",
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f).semantics {
                    liveRegion = LiveRegionMode.Polite
                },
            )
            TextButton(onUndo, Modifier.heightIn(min = 48.dp), enabled = canUndo) {
                Text("Отменить")
            }
        }
    }
}
/**
 * Returns false for a null b. Otherwise it compares only components, wires, the reference identity
 * of modelProfile, and the placements and wire routes of every ViewKind layout; any other document
 * content is ignored.
 */
fun sameUndoableDocument(a: CircuitDocument, b: CircuitDocument?): Boolean =
    b != null && a.components == b.components && a.wires == b.wires &&
        a.modelProfile === b.modelProfile && ViewKind.entries.all { kind ->
            a.layout(kind).placements == b.layout(kind).placements &&
                a.layout(kind).wireRoutes == b.layout(kind).wireRoutes
        }
