/*
 * Loads the stored app token, asks the repository for a server token using it with the JWT and
 * phone hash, and turns the answer into a TokenResult. The result holds a URL made from the
 * current OIDC stand plus the server token, along with the stored token's value and type. A
 * missing stored token or a missing server token gives null.
 */
package npi.spay

import spay.seamlessAuth.core.data.model.OIDCStand

class AppTokenResolver(
    private val appTokenStoreSP: AppTokenStore,
    private val appTokenRepository: AppTokenRepository
) {

    suspend fun requestToken(
        phoneHash: String,
        jwtAccessToken: String
    ): TokenResult? {
        // The store must be a SecureAppTokenStore at runtime or this cast throws. With no stored
        // token the call returns null before any fetch.
        val appTokenSP = (appTokenStoreSP as SecureAppTokenStore).loadToken() ?: return null

        val json = appTokenRepository.fetchToken(
            appTokenSP,
            jwtAccessToken,
            phoneHash
        )

        return run {
            val target = json?.token

            createResult(
                token = target,
                storedToken = appTokenSP
            )
        }
    }

    companion object {

        const val TOKEN_QUERY = "?token="

        fun createResult(
            token: String?,
            storedToken: AppToken
        ): TokenResult? {
            val appToken = token ?:return null
            // The URL is the normalized stand URL, then "?token=", then the raw token appended
            // without encoding.
            val tokenUrl = tokenUrlFor(OIDCStand.getActualOIDCStand()) + appToken
            return TokenResult(
                tokenUrl = tokenUrl,
                appToken = storedToken.value,
                tokenType = storedToken.type
            )
        }

        fun tokenUrlFor(oidcStand: OIDCStand): String {
            return UrlHelper.normalize(oidcStand.url) + TOKEN_QUERY
        }
    }
}
