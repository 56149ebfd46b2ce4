/*
 * Serializable record of one commerce order; amount stays a string, and four optional fields
 * default to null.
 */
package ru.fenvovan.presentation

import kotlinx.serialization.Serializable

@Serializable
data class CommerceOrder(
    val orderId: String, val status: String, val amount: String, val currency: String,
    val confirmationUrl: String? = null, val paymentMethodType: String? = null,
    val entitlement: SignedEntitlement? = null, val channel: String? = null,
)
