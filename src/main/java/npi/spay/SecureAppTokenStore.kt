package npi.spay

/**
 * The store AppTokenResolver requires; null means no token is stored.
 */
interface SecureAppTokenStore : AppTokenStore {
    fun loadToken(): AppToken?
}
