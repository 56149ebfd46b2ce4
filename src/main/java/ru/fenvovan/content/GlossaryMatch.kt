package ru.fenvovan.content

/**
 * One occurrence of a glossary term, spanning [start] to [end] in the matched text.
 */
data class GlossaryMatch(
    val start: Int,
    val end: Int,
    val termId: String,
)
