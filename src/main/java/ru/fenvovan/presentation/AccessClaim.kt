/*
 * Serializable access record linking an account to a product, with an active flag and issue and
 * expiry times.
 */
package ru.fenvovan.presentation

import kotlinx.serialization.Serializable

@Serializable
data class AccessClaim(
    val version: Int,
    val accountId: String,
    val productId: String,
    val active: Boolean,
    val issuedAt: Long,
    val expiresAt: Long
)
