package ru.fenvovan.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf

import ru.fenvovan.content.GlossaryMatch
import ru.fenvovan.content.GlossaryMatchCache
import ru.fenvovan.content.GlossaryMatcher

val LocalTermMatchCache = staticCompositionLocalOf<GlossaryMatchCache?> { null }

private val LocalHighlightPage = staticCompositionLocalOf<HighlightPage?> { null }

/**
 * Wraps one glossary page/card and gives nested annotated blocks a shared
 * first-match ledger. The [key] identifies the logical item (not the string
 * content); a new key gives the nested blocks a fresh ledger.
 */
@Composable
fun TermHighlightScope(key: String, content: @Composable () -> Unit) {
    val page = remember(key) { HighlightPage() }
    CompositionLocalProvider(LocalHighlightPage provides page, content = content)
}

/**
 * Reads the shared glossary cache when a provider exists and falls back to the
 * uncached matcher otherwise. With [enabled] false the result is an empty list.
 */
@Composable
fun rememberCachedTermMatches(text: String, enabled: Boolean = true): List<GlossaryMatch> {
    val cache = LocalTermMatchCache.current
    return remember(cache, text, enabled) {
        if (!enabled || text.isEmpty()) emptyList()
        else cache?.matches(text) ?: GlossaryMatcher.matches(text)
    }
}

/**
 * The prepared inputs for one annotated blocks item. The Composition-local page
 * is updated in effects, so registration and removal do not happen during
 * composition itself.
 */
@Composable
fun rememberTermHighlights(
    text: String,
    excludedTermId: String?,
    enabled: Boolean,
    plainAliases: Set<String> = emptySet(),
): TermHighlights {
    val page = LocalHighlightPage.current
    // A changed page gets a new ticket, so old grants are not carried over.
    val ticket = remember(page) { HighlightTicket() }
    val rawMatches = rememberCachedTermMatches(text, enabled = enabled)
    val displayedMatches = remember(text, rawMatches, excludedTermId, plainAliases) {
        rawMatches
            .filter {
                // Drops the item's own term and matches whose exact text is a plain alias.
                it.termId != excludedTermId &&
                    !(plainAliases.isNotEmpty() && text.substring(it.start, it.end) in plainAliases)
            }
            .distinctBy { it.termId }
    }
    val claimedIds = remember(displayedMatches) { displayedMatches.map { it.termId }.toSet() }
    if (page != null) {
        // Runs after each committed composition, so the page gets current claims; the ownedIds
        // read below during composition predate this update.
        SideEffect { page.update(ticket, claimedIds) }
        // Keyed on page and ticket, so the ticket leaves a page it no longer uses, and leaves when
        // the item is disposed.
        DisposableEffect(page, ticket) { onDispose { page.remove(ticket) } }
    }
    // Without a page every claimed term is owned; otherwise only the ids the
    // page currently grants this ticket.
    val activeIds = if (page != null) ticket.ownedIds else claimedIds
    val ownedMatches = remember(displayedMatches, activeIds) { displayedMatches.filter { it.termId in activeIds } }
    return remember(ownedMatches, page, ticket) {
        // The predicate reads ownedIds at call time, not when remembered; with no page every id
        // counts as owned.
        TermHighlights(ownedMatches) { id -> page == null || id in ticket.ownedIds }
    }
}
