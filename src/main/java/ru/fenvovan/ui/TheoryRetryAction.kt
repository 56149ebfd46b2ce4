/*
 * Callable action that forwards a retry request to the theory controller.
 */
package ru.fenvovan.ui

import ru.fenvovan.presentation.TheoryController

internal class TheoryRetryAction(
    private val controller: TheoryController,
) : () -> Unit {
    override fun invoke() = controller.retry()
}
