/*
 * Holds one immutable snapshot of seller, account, access, sign-in, order and message state; every
 * field has a default, so CommerceState() starts with no account, no full access, no code
 * challenge and zero timestamps.
 */
package ru.fenvovan.presentation

/**
 * Being a data class, changes are made with copy(), which keeps unnamed fields; resendAt and
 * expiresAt use 0L for unset, while the other time fields use null.
 */
data class CommerceState(
    val seller: SellerDetails = SellerDetails(),
    val account: CommerceAccount? = null,
    val fullAccess: Boolean = false,
    val accessKind: String? = null,
    val accessUntil: Long? = null,
    val offlineUntil: Long? = null,
    val offline: Boolean = false,
    val accessExpiresAt: Long? = null,
    val accessLabel: String? = null,
    val accessConfirmed: Boolean = false,
    val sessionExpired: Boolean = false,
    val authStep: AccountStep = AccountStep.OVERVIEW,
    val email: String = "",
    val phone: String = "",
    val contact: SignInContact = SignInContact.EMAIL,
    val methods: SignInMethods? = null,
    val linkingEmail: Boolean = false,
    val challenge: CodeChallenge? = null,
    val resendAt: Long = 0L,
    val expiresAt: Long = 0L,
    val busy: Boolean = false,
    val operation: String = "",
    val pendingOrder: CommerceOrder? = null,
    val message: String? = null,
    val status: String? = null,
    val error: String? = null,
    val configured: Boolean = false,
    val paymentsReady: Boolean = false
)
