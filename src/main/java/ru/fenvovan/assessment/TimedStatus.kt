/*
 * Outcome of matching one timed-run scenario step against the event log.
 */
package ru.fenvovan.assessment

enum class TimedStatus { PENDING, DONE, INTERRUPTED, OVERSHOT, WRONG_ORDER }
