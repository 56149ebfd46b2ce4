/*
 * Adapts the controller's purchase call into a no-argument function value.
 */
package ru.fenvovan.ui

import ru.fenvovan.presentation.CommerceController

internal class CommerceOverviewPurchase(private val receiver: CommerceController) : () -> Unit {
    override operator fun invoke() = receiver.purchase()
}
