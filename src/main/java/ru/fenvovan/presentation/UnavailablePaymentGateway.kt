package ru.fenvovan.presentation

/**
 * The gateway used until payments are attached: every call fails with code "not_configured".
 */
object UnavailablePaymentGateway : CommercePaymentGateway {
    private fun unavailable(): Nothing =
        throw CommerceFailure(
            code = "not_configured",
            message = "Оплата сейчас недоступна. Бесплатные занятия работают без покупки.",
        )

    override suspend fun tokenize(amount: String, currency: String): PaymentToken = unavailable()

    override suspend fun confirm(url: String, paymentMethodType: String) = unavailable()
}
