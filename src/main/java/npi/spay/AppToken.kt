package npi.spay

/**
 * A stored app token: its text and its type.
 */
data class AppToken(val value: String, val type: String)
