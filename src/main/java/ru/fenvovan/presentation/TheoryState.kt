/*
 * Bundles a theory ledger, loading and saving flags, an optional attempt, error and notice into
 * one immutable value.
 */
package ru.fenvovan.presentation

import ru.fenvovan.domain.TheoryAttempt
import ru.fenvovan.domain.TheoryLedger

/**
 * A fresh state has loading true and a default ledger.
 */
data class TheoryState(
  val ledger: TheoryLedger = TheoryLedger(),
  val loading: Boolean = true, val saving: Boolean = false,
  val error: String? = null, val attempt: TheoryAttempt? = null,
  val notice: String? = null
)
