package npi.spay

/**
 * The answer of AppTokenRepository.fetchToken; token is null when none was issued.
 */
data class TokenResponse(val token: String?)
