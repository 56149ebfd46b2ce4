package ru.fenvovan.android.commerce

import kotlinx.serialization.Serializable

/**
 * The OAuth verifier kept on the device until the exchange; expiresAt is in epoch milliseconds.
 */
@Serializable
internal data class PendingOAuth(val verifier: String, val expiresAt: Long)
