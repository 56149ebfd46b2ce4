/*
 * Adapts controller.dismissNotice() into a () -> Unit callback for UI handlers.
 */
package ru.fenvovan.ui

import ru.fenvovan.presentation.TheoryController

internal class DismissNoticeAction(private val controller: TheoryController) : () -> Unit {
    override fun invoke() = controller.dismissNotice()
}
