// Stand-in for the YooKassa mobile SDK's checkout parameters (see ../Checkout.kt): only the members
// AndroidPaymentGateway uses.
package ru.yoomoney.sdk.kassa.payments.checkoutParameters

import java.math.BigDecimal
import java.util.Currency

data class Amount(val value: BigDecimal, val currency: Currency)

enum class PaymentMethodType { BANK_CARD, SBERBANK, SBP }

enum class SavePaymentMethod { OFF }

data class PaymentParameters(
    val amount: Amount,
    val title: String,
    val subtitle: String,
    val clientApplicationKey: String,
    val shopId: String,
    val savePaymentMethod: SavePaymentMethod,
    val paymentMethodTypes: Set<PaymentMethodType>,
)
