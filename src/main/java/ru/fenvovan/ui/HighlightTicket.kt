/*
 * Pairs a node unique to this ticket with an observable id set. The set starts empty and is filled
 * when HighlightPage publishes.
 */
package ru.fenvovan.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ru.fenvovan.content.GlossaryLinkNode

internal class HighlightTicket {
    val node: GlossaryLinkNode = GlossaryLinkNode()
    var ownedIds by mutableStateOf<Set<String>>(emptySet())
}
