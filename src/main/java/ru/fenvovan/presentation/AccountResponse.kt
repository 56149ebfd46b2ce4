/*
 * Carries a commerce account with its signed entitlement and access details.
 */
package ru.fenvovan.presentation

import kotlinx.serialization.Serializable

/**
 * Absent fields decode to defaults: no pending order, status free, and no access kind or expiry.
 */
@Serializable
data class AccountResponse(
    val account: CommerceAccount,
    val entitlement: SignedEntitlement,
    val pendingOrder: CommerceOrder? = null,
    val accessStatus: String = "free",
    val accessKind: String? = null,
    val accessUntil: Long? = null,
)
