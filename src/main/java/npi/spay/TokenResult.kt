package npi.spay

/**
 * What AppTokenResolver.createResult builds: the token URL and the stored token's value and type.
 */
data class TokenResult(val tokenUrl: String, val appToken: String, val tokenType: String)
