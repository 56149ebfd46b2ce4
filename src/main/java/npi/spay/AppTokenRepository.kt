package npi.spay

/**
 * Fetches a fresh token for the stored app token; null when the service gives no answer.
 */
interface AppTokenRepository {
    suspend fun fetchToken(appToken: AppToken, jwtAccessToken: String, phoneHash: String): TokenResponse?
}
