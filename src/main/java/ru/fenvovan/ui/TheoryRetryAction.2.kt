package ru.fenvovan.ui

import ru.fenvovan.presentation.TheoryController

/**
 * A plain () -> Unit, so it fits any no-argument callback slot.
 */
private class TheoryRetryAction(
    private val controller: TheoryController,
) : () -> Unit {
    override fun invoke() {
        controller.retry()
    }
}
