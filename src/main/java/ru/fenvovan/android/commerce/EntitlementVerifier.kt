/*
 * Checks a signed entitlement against an RSA public key that is parsed once at construction, then
 * decodes and validates the claim inside it. The constructor strips PEM armour and whitespace and
 * decodes the X.509 key material. It keeps the key only if parsing succeeds and the modulus has at
 * least 2048 bits, and configured reports whether that happened. verify checks the input's shape,
 * the SHA256withRSA signature over the ASCII payload text and the JSON claim's fields, and returns
 * null on any failure.
 */
package ru.fenvovan.android.commerce

import java.security.KeyFactory
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

import kotlinx.serialization.json.Json

import ru.fenvovan.presentation.AccessClaim
import ru.fenvovan.presentation.SignedEntitlement

/**
 * Unpadded Base64url RSA-SHA256 verifier. The public key must be an RSA key of at least 2048 bits;
 * otherwise the verifier stays unconfigured and rejects every entitlement.
 */
class EntitlementVerifier(encodedPublicKey: String) {
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * A parsing failure or a short modulus makes runCatching yield null rather than throwing from
     * the constructor.
     */
    private val key: RSAPublicKey? = runCatching {
        val material = encodedPublicKey
            .replace(
                "-----BEGIN PUBLIC KEY-----",
                "",
            )
            .replace(
                "-----END PUBLIC KEY-----",
                "",
            )
            .replace(Regex("\\s"), "")
        (KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(material))) as RSAPublicKey)
            .also { require(it.modulus.bitLength() >= 2048) }
    }.getOrNull()

    val configured: Boolean
        get() = key != null

    fun verify(value: SignedEntitlement, accountId: String, nowEpochSeconds: Long): AccessClaim? = runCatching {
        val publicKey = key ?: return null
        require(value.payload.length in 1..16_384 && value.signature.length in 1..2_048 &&
            value.payload.all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '_' || it == '-' })
        val signer = Signature.getInstance("SHA256withRSA").apply {
            initVerify(publicKey)
            update(value.payload.toByteArray(Charsets.US_ASCII))
        }
        // The signature covers the encoded payload text, so it is checked before the payload is
        // Base64url-decoded and parsed.
        require(signer.verify(Base64.getUrlDecoder().decode(value.signature)))
        val claim = json.decodeFromString(
            AccessClaim.serializer(),
            Base64.getUrlDecoder().decode(value.payload).toString(Charsets.UTF_8),
        )
        // issuedAt may run ahead of now by up to 300 seconds, and the lifetime is capped at 31
        // days, which is 2,678,400 seconds.
        require(
            claim.version == 1 &&
                claim.productId == "full_course_v1" &&
                claim.accountId == accountId &&
                claim.issuedAt in 0..nowEpochSeconds + 300 &&
                claim.expiresAt > nowEpochSeconds &&
                claim.expiresAt > claim.issuedAt &&
                claim.expiresAt - claim.issuedAt <= 31 * 24 * 60 * 60,
        )
        claim
    }.getOrNull()
}
