/*
 * Plain (not serializable) term record with aliases, meaning and example; caution defaults to
 * empty.
 */
package ru.fenvovan.content

data class TheoryTerm(
    val id: String,
    val label: String,
    val aliases: List<String>,
    val meaning: String,
    val example: String,
    val caution: String = "",
)
