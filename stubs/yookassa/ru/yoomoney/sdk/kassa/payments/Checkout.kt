// Stand-in for the YooKassa mobile SDK (ru.yoomoney.sdk.kassa.payments), which no registry here
// serves. Only the members AndroidPaymentGateway calls. It takes no payment: its checkout screen,
// CheckoutActivity, closes at once with RESULT_CANCELED, so tokenization and confirmation both end
// as cancelled and nothing is ever paid.
package ru.yoomoney.sdk.kassa.payments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import ru.yoomoney.sdk.kassa.payments.checkoutParameters.PaymentMethodType
import ru.yoomoney.sdk.kassa.payments.checkoutParameters.PaymentParameters

object Checkout {
    const val RESULT_ERROR = Activity.RESULT_FIRST_USER

    private const val EXTRA_PAYMENT_TOKEN = "ru.yoomoney.sdk.kassa.payments.extra.PAYMENT_TOKEN"
    private const val EXTRA_PAYMENT_METHOD_TYPE = "ru.yoomoney.sdk.kassa.payments.extra.PAYMENT_METHOD_TYPE"

    fun createTokenizeIntent(context: Context, paymentParameters: PaymentParameters): Intent =
        Intent(context, CheckoutActivity::class.java)

    fun createConfirmationIntent(
        context: Context,
        confirmationUrl: String,
        paymentMethodType: PaymentMethodType,
        clientApplicationKey: String,
        shopId: String,
    ): Intent = Intent(context, CheckoutActivity::class.java).setData(Uri.parse(confirmationUrl))

    /**
     * Reads a successful checkout's result; throws when the intent carries none.
     */
    fun createTokenizationResult(data: Intent): TokenizationResult = TokenizationResult(
        paymentToken = requireNotNull(data.getStringExtra(EXTRA_PAYMENT_TOKEN)),
        paymentMethodType = PaymentMethodType.valueOf(requireNotNull(data.getStringExtra(EXTRA_PAYMENT_METHOD_TYPE))),
    )
}

class TokenizationResult(val paymentToken: String, val paymentMethodType: PaymentMethodType)

/**
 * The checkout screen: this stand-in takes no payment and answers cancelled.
 */
class CheckoutActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_CANCELED)
        finish()
    }
}
