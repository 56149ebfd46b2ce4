/*
 * Defines what the presentation layer needs from a commerce backend: email-code sign-in, account
 * lookup, order creation and payment, logout and account deletion, plus local session storage and
 * entitlement checks. The phone, OAuth and account-email sign-in routes default to
 * signInUnavailable(), so an implementation overrides only those it supports.
 */
package ru.fenvovan.presentation

interface CommerceClient {
    /**
     * Unless overridden, each read builds a new default SellerDetails.
     */
    val seller get() = SellerDetails()

    val configured: Boolean

    val paymentsReady: Boolean

    /**
     * Defaults to null, so implementations without web checkout need not override it.
     */
    val webCheckoutUrl: String? get() = null

    suspend fun signInMethods(): SignInMethods = SignInMethods()

    suspend fun requestPhoneCode(phone: String, method: SignInContact): CodeChallenge = signInUnavailable()

    suspend fun verifyPhoneCode(
        challengeId: String,
        method: SignInContact,
        code: String?,
    ): LoginResponse? = signInUnavailable()

    suspend fun startOAuth(provider: String): String = signInUnavailable()

    suspend fun exchangeOAuth(code: String): LoginResponse = signInUnavailable()

    suspend fun requestAccountEmail(session: String, email: String): CodeChallenge = signInUnavailable()

    suspend fun verifyAccountEmail(
        session: String,
        challengeId: String,
        code: String,
    ): LoginResponse = signInUnavailable()

    suspend fun requestCode(email: String): CodeChallenge

    suspend fun verifyCode(challengeId: String, code: String): LoginResponse

    suspend fun account(session: String): AccountResponse

    suspend fun order(session: String, orderId: String): CommerceOrder

    suspend fun createOrder(session: String, requestId: String): CommerceOrder

    suspend fun payOrder(session: String, orderId: String, paymentToken: String): CommerceOrder

    suspend fun logout(session: String)

    suspend fun deleteAccount(session: String)

    fun readSession(): StoredCommerceSession?

    fun saveSession(session: StoredCommerceSession?)

    /**
     * The caller passes the current time in epoch seconds rather than this method reading a clock.
     */
    fun verifyEntitlement(value: SignedEntitlement, accountId: String, nowEpochSeconds: Long): AccessClaim?

}
