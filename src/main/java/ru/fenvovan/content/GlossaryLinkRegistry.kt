package ru.fenvovan.content

class GlossaryLinkRegistry {

    /** Candidate terms currently contributed by each node. */
    private val candidates = LinkedHashMap<GlossaryLinkNode, Set<String>>()

    /** Current owner of each term. */
    private val owners = LinkedHashMap<String, GlossaryLinkNode>()

    /** Terms owned by each node, independent of the node's current candidate contribution. */
    private val owned = LinkedHashMap<GlossaryLinkNode, MutableSet<String>>()

    /**
     * Replaces one node's candidate contribution and returns, for every node whose owned terms
     * changed, its new set of owned terms.
     */
    fun update(node: GlossaryLinkNode, termIds: Set<String>): Map<GlossaryLinkNode, Set<String>> {
        val previous = candidates[node]
        // An equal contribution cannot change any ownership, so nothing is reported.
        if (previous == termIds) return emptyMap()

        // Stores a copy, so later changes to the caller's set cannot alter the stored candidates.
        val replacement = termIds.toSet()
        candidates[node] = replacement
        // Only terms this node added or dropped can change owner; e.g. {a,b} to {b,c} reassigns a
        // and c.
        val changed = (previous.orEmpty() - replacement) + (replacement - previous.orEmpty())
        return reassign(changed)
    }

    fun remove(node: GlossaryLinkNode): Map<GlossaryLinkNode, Set<String>> {
        val removedTerms = candidates.remove(node) ?: return emptyMap()
        return reassign(removedTerms)
    }

    private fun reassign(terms: Set<String>): Map<GlossaryLinkNode, Set<String>> {
        val ownedBefore = LinkedHashMap<GlossaryLinkNode, Set<String>>()
        terms.forEach { termId ->
            // The current owner keeps the term as long as it still offers it.
            val previous = owners[termId]
            if (previous != null && termId in candidates[previous].orEmpty()) return@forEach

            // Otherwise the earliest-inserted node in candidates that offers the term becomes
            // owner, or none.
            val replacement = candidates.entries.firstOrNull { termId in it.value }?.key
            if (previous == replacement) return@forEach
            previous?.let {
                // Records the node's owned terms before changing them, so the result lists only
                // nodes whose set really differs.
                ownedBefore.remember(it)
                owned[it]?.remove(termId)
                // Nodes left with no terms are dropped from owned.
                if (owned[it].isNullOrEmpty()) owned.remove(it)
            }
            if (replacement == null) {
                owners.remove(termId)
            } else {
                ownedBefore.remember(replacement)
                owners[termId] = replacement
                owned.getOrPut(replacement) { linkedSetOf() }.add(termId)
            }
        }

        return buildMap {
            for ((node, previousTerms) in ownedBefore) {
                val current = owned[node].orEmpty().toSet()
                if (current != previousTerms) put(node, current)
            }
        }
    }

    private fun MutableMap<GlossaryLinkNode, Set<String>>.remember(node: GlossaryLinkNode) {
        if (!containsKey(node)) put(node, owned[node].orEmpty().toSet())
    }
}
