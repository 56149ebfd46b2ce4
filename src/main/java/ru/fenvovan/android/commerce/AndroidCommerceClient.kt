package ru.fenvovan.android.commerce

import java.security.SecureRandom
import java.util.Base64

/**
 * 32 random bytes become a 43-character URL-safe string.
 */
private fun randomToken(): String {
    val bytes = ByteArray(32)
    SecureRandom().nextBytes(bytes)
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}
