/*
 * Holds one commerce session as a serializable value for storage.
 */
package ru.fenvovan.presentation

import kotlinx.serialization.Serializable

/**
 * The four trailing nullable fields default to null, so encoded input may omit them.
 */
@Serializable
data class StoredCommerceSession(val token: String, val account: CommerceAccount, val entitlement: SignedEntitlement, val lastVerifiedAt: Long, val pendingOrderId: String? = null, val requestId: String? = null, val accessKind: String? = null, val accessUntil: Long? = null)
