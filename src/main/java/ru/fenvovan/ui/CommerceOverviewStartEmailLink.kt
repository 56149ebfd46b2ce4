/*
 * Wraps the controller's email-link start as a no-argument function value.
 */
package ru.fenvovan.ui

import ru.fenvovan.presentation.CommerceController

internal class CommerceOverviewStartEmailLink(private val receiver: CommerceController) : () -> Unit {
    override operator fun invoke() = receiver.startEmailLink()
}
