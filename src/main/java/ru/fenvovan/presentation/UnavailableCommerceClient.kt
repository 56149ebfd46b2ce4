package ru.fenvovan.presentation

/**
 * Stands in when commerce is not set up: both flags are false, every suspend call except logout
 * throws the same CommerceFailure, and the session and entitlement methods return null or do
 * nothing.
 */
object UnavailableCommerceClient : CommerceClient {
    override val configured: Boolean = false
    override val paymentsReady: Boolean = false

    /**
     * Returning Nothing lets each override delegate here whatever its declared type; callers can
     * recognise this case by the code "not_configured".
     */
    private fun unavailable(): Nothing =
        throw CommerceFailure(
            code = "not_configured",
            message = "Сервис покупки пока недоступен. Бесплатные занятия работают без входа.",
        )

    override suspend fun requestCode(email: String): CodeChallenge = unavailable()
    override suspend fun verifyCode(challengeId: String, code: String): LoginResponse = unavailable()
    override suspend fun account(session: String): AccountResponse = unavailable()
    override suspend fun createOrder(session: String, requestId: String): CommerceOrder = unavailable()
    override suspend fun payOrder(
        session: String,
        orderId: String,
        paymentToken: String,
    ): CommerceOrder = unavailable()

    override suspend fun order(session: String, orderId: String): CommerceOrder = unavailable()
    /**
     * Logout does not throw, so ending a session never fails here.
     */
    override suspend fun logout(session: String) = Unit
    override suspend fun deleteAccount(session: String) = unavailable()
    override fun readSession(): StoredCommerceSession? = null
    override fun saveSession(session: StoredCommerceSession?) = Unit
    /**
     * Always null, so no signed entitlement is ever accepted as access.
     */
    override fun verifyEntitlement(
        value: SignedEntitlement,
        accountId: String,
        nowEpochSeconds: Long,
    ): AccessClaim? = null
}
