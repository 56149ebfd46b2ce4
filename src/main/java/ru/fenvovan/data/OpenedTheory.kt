/*
 * Result of opening theory: its ledger and the recoveredFromBackup flag.
 */
package ru.fenvovan.data

import ru.fenvovan.domain.TheoryLedger

data class OpenedTheory(
    val ledger: TheoryLedger,
    val recoveredFromBackup: Boolean = false,
)
