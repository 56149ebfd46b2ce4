/*
 * Callback whose invocation asks the held TheoryController to retry.
 */
package ru.fenvovan.ui

import ru.fenvovan.presentation.TheoryController

internal class TheoryErrorRetry(
    private val controller: TheoryController,
) : () -> Unit {
    override fun invoke() {
        controller.retry()
    }
}
