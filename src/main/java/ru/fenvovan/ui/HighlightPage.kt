/*
 * Keeps the registry's node-to-ids assignment in sync with the registered tickets. Each update or
 * remove sends the registry's returned changes to the matching tickets in one atomic snapshot.
 */
package ru.fenvovan.ui

import androidx.compose.runtime.snapshots.Snapshot
import ru.fenvovan.content.GlossaryLinkNode
import ru.fenvovan.content.GlossaryLinkRegistry

internal class HighlightPage {
    private val registry = GlossaryLinkRegistry()
    private val tickets = mutableMapOf<GlossaryLinkNode, HighlightTicket>()

    fun update(ticket: HighlightTicket, ids: Set<String>) {
        tickets[ticket.node] = ticket
        publish(registry.update(ticket.node, ids))
    }

    fun remove(ticket: HighlightTicket) {
        // A ticket that is not the one stored for its node is ignored, so removing twice does
        // nothing.
        if (tickets[ticket.node] !== ticket) return
        // This runs before the map entry is dropped, so the removed ticket can still be found and
        // updated by publish.
        publish(registry.remove(ticket.node))
        tickets.remove(ticket.node)
    }

    private fun publish(changed: Map<GlossaryLinkNode, Set<String>>) {
        if (changed.isEmpty()) return
        // The writes happen inside a mutable snapshot and are then applied together, so observers
        // see every ticket change at once.
        val snapshot = Snapshot.takeMutableSnapshot()
        try {
            snapshot.enter {
                for (entry in changed) {
                    val ticket = tickets[entry.key]
                    // Nodes with no registered ticket are skipped. Unchanged sets are not
                    // rewritten.
                    if (ticket != null && ticket.ownedIds != entry.value) {
                        ticket.ownedIds = entry.value
                    }
                }
            }
        } catch (e: Throwable) {
            snapshot.dispose()
            throw e
        }
        // Throws if applying conflicts; the snapshot is released either way.
        try { snapshot.apply().check() } finally { snapshot.dispose() }
    }
}
