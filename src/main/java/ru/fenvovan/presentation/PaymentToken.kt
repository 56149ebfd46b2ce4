/*
 * Pairs a token string with its payment method type as one immutable value.
 */
package ru.fenvovan.presentation

data class PaymentToken(val token: String, val paymentMethodType: String)
