/*
 * Holds a saved count against a total, plus the next probe or null.
 */
package ru.fenvovan.assessment

data class DiagnosticProgress(
    val saved: Int,
    val total: Int,
    val next: DiagnosticProbe?,
)
