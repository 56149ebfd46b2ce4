/*
 * Assigns a semantics content description announcing deletion of the given wire, naming both of
 * its end contacts through LearnerLanguage.contactName.
 */
package ru.fenvovan.ui

import androidx.compose.runtime.State
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

import ru.fenvovan.domain.Wire
import ru.fenvovan.presentation.LearnerLanguage
import ru.fenvovan.presentation.WorkshopState

internal class DeleteWireDescription(
    private val wire: Wire,
    private val state: State<WorkshopState>,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // Reads state.value at invocation time rather than capturing a document, so names follow
        // the current document; the from contact precedes the to contact.
        semantics.contentDescription =
            "Удалить провод: ${LearnerLanguage.contactName(state.value.document, wire.from)} — ${LearnerLanguage.contactName(state.value.document, wire.to)}"
    }
}
