/*
 * Wraps the controller's discard call as a no-argument callback.
 */
package ru.fenvovan.ui

import ru.fenvovan.presentation.TheoryController

internal class TheoryQuizDiscard(private val receiver: TheoryController) : () -> Unit {
    override fun invoke() = receiver.discard()
}
