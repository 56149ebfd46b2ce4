package ru.fenvovan.ui

import ru.fenvovan.content.GlossaryMatch

/** Owned matches plus a predicate telling whether this item currently owns a term id. */
class TermHighlights internal constructor(
    val matches: List<GlossaryMatch>,
    val isCurrentOwner: (String) -> Boolean,
)
