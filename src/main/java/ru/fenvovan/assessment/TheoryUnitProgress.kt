/*
 * Result of TheoryProgress.forUnit: credits, retained reviews, next due time and practice flags.
 */
package ru.fenvovan.assessment

data class TheoryUnitProgress(
    val checkPassed: Boolean,
    val applicationPassed: Boolean,
    val retainedReviews: Int,
    val dueAt: Long?,
    val needsPractice: Boolean,
    val hasEarlierCredit: Boolean = false
)
