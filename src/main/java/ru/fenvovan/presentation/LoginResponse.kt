/*
 * Serializable login result carrying session token, account and signed entitlement.
 */
package ru.fenvovan.presentation

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(val sessionToken: String, val account: CommerceAccount, val entitlement: SignedEntitlement)
