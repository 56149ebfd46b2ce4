/*
 * Bundles a commerce client with a payment gateway into one value.
 */
package ru.fenvovan.android.commerce

import ru.fenvovan.presentation.CommerceClient
import ru.fenvovan.presentation.CommercePaymentGateway

data class AndroidCommerceServices(
    val client: CommerceClient,
    val payments: CommercePaymentGateway
)
