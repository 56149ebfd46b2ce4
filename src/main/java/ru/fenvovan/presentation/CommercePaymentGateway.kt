/*
 * Declares two suspending payment calls, tokenize and confirm, each marked as throwing
 * CommerceFailure.
 */
package ru.fenvovan.presentation

interface CommercePaymentGateway {
    @Throws(CommerceFailure::class)
    suspend fun tokenize(amount: String, currency: String): PaymentToken

    @Throws(CommerceFailure::class)
    suspend fun confirm(url: String, paymentMethodType: String)
}
