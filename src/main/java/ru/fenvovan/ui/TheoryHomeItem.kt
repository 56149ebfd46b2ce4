/*
 * Renders one row of the theory home list as a clickable card for the unit at a given index. It
 * looks up that unit's progress and picks the newest attempt from the state's ledger. It passes
 * both to TheoryHomeUnitContent together with the access flags and the current time. The click
 * handler is kept across recompositions until the callback or the unit changes.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.fenvovan.assessment.TheoryUnitProgress
import ru.fenvovan.content.TheoryCourse
import ru.fenvovan.content.TheoryUnit
import ru.fenvovan.presentation.TheoryState

internal class TheoryHomeItem(
    private val items: List<TheoryUnit>,
    private val progress: Map<String, TheoryUnitProgress>,
    private val onUnit: (String) -> Unit,
    private val state: State<TheoryState>,
    private val fullAccess: Boolean,
    private val allUnlocked: Boolean,
    private val now: Long
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val unit = items[index]
        // getValue throws when the map has no entry for this unit id, so progress must cover every
        // listed unit.
        val current = progress.getValue(unit.id)
        val attempts = state.value.ledger.attempts
        // Latest attempt made on this unit alone with the current content version
        val summary = attempts.lastOrNull {
            // An attempt that covered several units together, such as unit ids [a, b], is never
            // picked for unit a's row.
            it.unitIds == listOf(unit.id) && it.contentVersion == TheoryCourse.VERSION
        }
        val click = remember(onUnit, unit) { TheoryHomeUnitClick(onUnit, unit) }
        Surface(
            onClick = click,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
        ) {
            // The content object is built and then invoked at once to emit the card body.
            TheoryHomeUnitContent(unit, fullAccess, allUnlocked, summary, current, now)()
        }
    }
}
