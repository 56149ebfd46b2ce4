/*
 * Serializable code challenge with a required id, resend and expiry delays in seconds (defaults 60
 * and 600), and an optional call number.
 */
package ru.fenvovan.presentation

import kotlinx.serialization.Serializable

@Serializable
data class CodeChallenge(
    val challengeId: String,
    val resendAfterSeconds: Int = 60,
    val expiresInSeconds: Int = 600,
    val callNumber: String? = null
)
