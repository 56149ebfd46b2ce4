package ru.fenvovan.ui

import ru.fenvovan.presentation.TheoryController

/**
 * Lets the controller's retry be passed wherever a () -> Unit callback is expected.
 */
internal class TheoryRetryAction(
    private val controller: TheoryController,
) : () -> Unit {
    override fun invoke() = controller.retry()
}
