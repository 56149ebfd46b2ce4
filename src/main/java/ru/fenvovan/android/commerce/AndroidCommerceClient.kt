/*
 * Implements CommerceClient over HTTPS with HttpURLConnection: it sends JSON to one validated base
 * URL and decodes JSON replies with kotlinx.serialization. Every network method goes through
 * request, which refuses to run unless both the base URL and the entitlement verifier are
 * configured. request also turns every failure into a CommerceFailure carrying a code and a
 * user-facing message. Sign-in state lives in SecureCommerceStore: the session, a pending OAuth
 * verifier with its expiry, and a call binding reused across phone-call sign-in steps. startOAuth
 * must run before exchangeOAuth, because the exchange reads the verifier that start stored, and
 * saving a session clears any pending OAuth entry.
 */
package ru.fenvovan.android.commerce

import android.content.Context
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import ru.fenvovan.presentation.AccessClaim
import ru.fenvovan.presentation.AccountResponse
import ru.fenvovan.presentation.CodeChallenge
import ru.fenvovan.presentation.CommerceClient
import ru.fenvovan.presentation.CommerceFailure
import ru.fenvovan.presentation.CommerceOrder
import ru.fenvovan.presentation.LoginResponse
import ru.fenvovan.presentation.SellerDetails
import ru.fenvovan.presentation.SignInContact
import ru.fenvovan.presentation.SignInMethods
import ru.fenvovan.presentation.SignedEntitlement
import ru.fenvovan.presentation.StoredCommerceSession

/**
 * Returns 32 random bytes as unpadded URL-safe Base64, which is always 43 characters. It serves
 * both as the OAuth code verifier and as the call binding.
 */
private fun randomToken(): String {
    val bytes = ByteArray(32)
    SecureRandom().nextBytes(bytes)
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}

/**
 * Keeps no session in memory. Callers pass the bearer session string to each account or order
 * call, and readSession and saveSession persist it.
 */
internal class AndroidCommerceClient(
    context: Context,
) : CommerceClient {
    /**
     * Unknown keys in replies are ignored, so extra server fields do not break decoding. Null
     * properties are left out when encoding.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    private val storage = SecureCommerceStore(context.applicationContext)
    // The system property ru.fenvovan.commerce.baseUrl points the client at another https server.
    private val baseUrl = validatedBaseUrl(System.getProperty("ru.fenvovan.commerce.baseUrl") ?: "https://commerce.example")
    /**
     * Built from an embedded Base64 key. Its configured flag gates every request and the
     * configured property.
     */
    private val entitlementVerifier = EntitlementVerifier("MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAujXIB3de6daBmtio/uWqy8Yzxk0zFG+7Zk99mSIdFHPFy+r52NsC0ZiY79svrcreTVES4dINRM0LiPT6GpInQOnSCI4I1d32j9eOh1KhbYEAmPI9F23rMAppgR31/1SPBDJ8WR3mxhvWnnl/t80AtSXXJxTNTOAfMSFlffdURF/toXeJtu/XWjr00rEMUyR6SO7wSysqGJZ3o0zQ44TbpuAqlML3xyc+0qi9Jzyvhok3wXB73sRMp2wjV1j+dA/NGDIkJFDe99w7B78I+0MaGcnKsnASvnaz1hkJutFM0HqDKhbi79xPTziscrX6xogtOrAzWh2gqVs3bt70cdKVjjEIoQjzelrxJ0VeuVTvWBUY+zJrwSeH8wqa7omaTysP7Eg3QxKgmduvOT3aCpDnl9CVXSE0K+lJoMD57O5slgnlqPtuG+OU7AcsJJe57x/Zs+cNggBv/QXOdAC/UPg8fy4YgF0Hf1ldQ7WNxNnjiHAlBXUbqpy25/LrTyWSgTLHAgMBAAE=")
    /**
     * Local QA mode uses the fixed QA seller. Otherwise the seller is decoded from embedded JSON,
     * and a parse failure falls back to a default SellerDetails.
     */
    override val seller: SellerDetails = if (localCommerceQaEnabled()) {
        SellerDetails.localQa()
    } else {
        val configuredSeller = runCatching {
            json.decodeFromString<SellerDetails>(
                "{\n  \"sellerName\": \"\",\n  \"sellerTaxId\": \"\",\n  \"supportEmail\": \"\",\n  \"privacyUrl\": \"\",\n  \"termsUrl\": \"\",\n  \"documentVersion\": \"2026-11-02\",\n  \"dataStorageLocation\": \"\",\n  \"emailProvider\": \"\",\n  \"financialRetentionPolicy\": \"\",\n  \"backupRetentionDays\": 0,\n  \"legalApproved\": false,\n  \"localQaOnly\": false\n}\n",
            )
        }.getOrDefault(SellerDetails())
        // Each field keeps the decoded value whenever its override string is blank.
        configuredSeller.copy(
            sellerName = "".ifBlank { configuredSeller.sellerName },
            sellerTaxId = "".ifBlank { configuredSeller.sellerTaxId },
            supportEmail = "".ifBlank { configuredSeller.supportEmail },
            privacyUrl = "".ifBlank { configuredSeller.privacyUrl },
            termsUrl = "".ifBlank { configuredSeller.termsUrl },
        )
    }
    /**
     * A null baseUrl means the system-property or default URL failed validateBaseUrl's checks.
     */
    override val configured: Boolean
        get() = baseUrl != null && entitlementVerifier.configured
    override val webCheckoutUrl: String?
        get() = if (configured) validatedBaseUrl("https://commerce.example/checkout") else null
    override val paymentsReady: Boolean
        get() = configured && webCheckoutUrl == null &&
            (localCommerceQaEnabled() && seller.localQaOnly ||
                (seller.ready && "".isNotBlank() && "".isNotBlank()))

    /**
     * A not_found failure returns the default SignInMethods. Every other failure propagates.
     */
    override suspend fun signInMethods(): SignInMethods = try {
        json.decodeFromString(request("GET", "/v1/auth/methods"))
    } catch (failure: CommerceFailure) {
        if (failure.code == "not_found") {
            SignInMethods()
        } else {
            throw failure
        }
    }

    override suspend fun requestCode(email: String): CodeChallenge {
        // The returned challenge's id is what verifyCode later sends along with the user's code.
        val response = request("POST", "/v1/auth/email/request", body = buildJsonObject { put("email", email) })
        return json.decodeFromString(response)
    }

    override suspend fun verifyCode(challengeId: String, code: String): LoginResponse {
        val response = request("POST", "/v1/auth/email/verify", body = buildJsonObject {
            put("challengeId", challengeId)
            put("code", code)
        })
        return json.decodeFromString(response)
    }

    override suspend fun requestPhoneCode(phone: String, method: SignInContact): CodeChallenge {
        // The enum name, lowercased, picks the endpoint, so SignInContact.CALL posts to
        // /v1/auth/phone/call/request.
        val path = "/v1/auth/phone/${method.name.lowercase()}/request"
        val response = request("POST", path, body = buildJsonObject {
            put("phone", phone)
            // Only the call method sends a binding. The same persisted value is sent again at
            // verification, so both steps carry an identical binding.
            if (method == SignInContact.CALL) {
                put("binding", callBinding())
            }
        })
        return json.decodeFromString(response)
    }

    override suspend fun verifyPhoneCode(
        challengeId: String,
        method: SignInContact,
        code: String?,
    ): LoginResponse? {
        val path = "/v1/auth/phone/${method.name.lowercase()}/verify"
        val response = request("POST", path, body = buildJsonObject {
            put("challengeId", challengeId)
            // A null code is left out of the body entirely.
            if (code != null) {
                put("code", code)
            }
            if (method == SignInContact.CALL) {
                put("binding", callBinding())
            }
        })
        // For calls, a reply with pending true returns null so the caller can ask again. Any other
        // reply, including one with a missing or non-boolean pending field, is decoded as a
        // LoginResponse.
        if (method == SignInContact.CALL) {
            val pending = json.parseToJsonElement(response).jsonObject["pending"]
                ?.jsonPrimitive
                ?.booleanOrNull
            if (pending == true) {
                return null
            }
        }
        return json.decodeFromString(response)
    }

    override suspend fun startOAuth(provider: String): String {
        // Only these two providers are accepted, and each maps to the single host its launch URL
        // may point to.
        val expectedHost = when (provider) {
            "vk" -> "id.vk.ru"
            "yandex" -> "oauth.yandex.ru"
            else -> throw CommerceFailure("invalid_provider", "Этот способ входа сейчас недоступен.")
        }
        // The verifier stays on the device until the exchange. The server first gets only its
        // SHA-256 digest, in unpadded URL-safe Base64.
        val verifier = randomToken()
        val challenge = Base64.getUrlEncoder()
            .withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
        val response = request(
            method = "POST",
            path = "/v1/auth/oauth/$provider/request",
            body = buildJsonObject { put("challenge", challenge) },
        )
        val launch = json.decodeFromString<OAuthLaunch>(response)
        val url = runCatching { URI(launch.url) }.getOrNull()
        // The launch URL is rejected unless it is https, on the expected host, with no user info
        // and no explicit port. A port of -1 means none was written.
        if (url == null || url.scheme != "https" || url.host != expectedHost || url.userInfo != null || url.port != -1) {
            throw CommerceFailure("invalid_response", "Не удалось открыть страницу входа. Попробуйте ещё раз.")
        }
        // The verifier is saved only after the URL passes the checks. It expires 15 * 60 * 1000 =
        // 900000 ms after now.
        saveOAuth(PendingOAuth(verifier, System.currentTimeMillis() + 15 * 60 * 1000))
        return launch.url
    }

    override suspend fun exchangeOAuth(code: String): LoginResponse {
        // A stored entry that no longer decodes counts as missing.
        val pending = storage.readOAuth()?.let { value ->
            runCatching { json.decodeFromString<PendingOAuth>(value) }.getOrNull()
        }
        // A missing entry or one past its expiry fails here, before any request is sent.
        if (pending == null || pending.expiresAt < System.currentTimeMillis()) {
            throw CommerceFailure("oauth_expired", "Срок входа истёк. Выберите сервис ещё раз.")
        }
        val payload = request("POST", "/v1/auth/oauth/exchange", body = buildJsonObject {
            put("code", code)
            put("verifier", pending.verifier)
        })
        val response = json.decodeFromString<LoginResponse>(payload)
        // The pending entry is cleared only after a successful decode. A storage error while
        // clearing is ignored, so the login is still returned.
        runCatching { storage.writeOAuth(null) }
        return response
    }

    override suspend fun requestAccountEmail(session: String, email: String): CodeChallenge {
        // Account endpoints pass the session, which request sends as a Bearer token.
        val response = request("POST", "/v1/account/email/request", session, buildJsonObject {
            put("email", email)
        })
        return json.decodeFromString(response)
    }

    override suspend fun verifyAccountEmail(
        session: String,
        challengeId: String,
        code: String,
    ): LoginResponse {
        val response = request("POST", "/v1/account/email/verify", session, buildJsonObject {
            put("challengeId", challengeId)
            put("code", code)
        })
        return json.decodeFromString(response)
    }

    override suspend fun account(session: String): AccountResponse =
        json.decodeFromString(request("GET", "/v1/account", session))

    override suspend fun createOrder(session: String, requestId: String): CommerceOrder {
        // requestId is passed through unchanged. termsVersion ties the order to the seller's
        // document version.
        val response = request("POST", "/v1/orders", session, buildJsonObject {
            put("requestId", requestId)
            put("termsVersion", seller.documentVersion)
        })
        return json.decodeFromString(response)
    }

    override suspend fun payOrder(
        session: String,
        orderId: String,
        paymentToken: String,
    ): CommerceOrder {
        val response = request(
            "POST",
            "/v1/orders/${Uri.encode(orderId)}/pay",
            session,
            buildJsonObject { put("paymentToken", paymentToken) },
        )
        return json.decodeFromString(response)
    }

    override suspend fun order(session: String, orderId: String): CommerceOrder =
        json.decodeFromString(request("GET", "/v1/orders/${Uri.encode(orderId)}", session))

    override suspend fun logout(session: String) {
        request("POST", "/v1/auth/logout", session)
    }

    override suspend fun deleteAccount(session: String) {
        // Only an explicit deleted true counts. A missing, non-boolean or false field throws
        // deletion_unverified even after a 2xx status.
        val response = request("DELETE", "/v1/account", session)
        val deleted = json.parseToJsonElement(response).jsonObject["deleted"]?.jsonPrimitive?.booleanOrNull
        if (deleted != true) {
            throw CommerceFailure(
                "deletion_unverified",
                "Удаление аккаунта не подтверждено. Повторите проверку при подключении к интернету.",
            )
        }
    }

    override fun readSession(): StoredCommerceSession? {
        // A stored value that no longer decodes is erased and reported as no session, so the next
        // read finds nothing.
        val encoded = storage.read() ?: return null
        return runCatching { json.decodeFromString<StoredCommerceSession>(encoded) }.getOrElse {
            storage.write(null)
            null
        }
    }

    override fun saveSession(session: StoredCommerceSession?) {
        try {
            // Passing null writes null. Any storage exception becomes storage_unavailable.
            storage.write(session?.let { json.encodeToString(it) })
        } catch (_: Exception) {
            throw CommerceFailure(
                "storage_unavailable",
                "Не удалось сохранить вход. Освободите место и попробуйте ещё раз.",
            )
        }
        // Runs only after the session write succeeds. It drops any leftover OAuth verifier and
        // ignores errors while doing so.
        runCatching { storage.writeOAuth(null) }
    }

    private fun saveOAuth(pending: PendingOAuth) {
        try {
            storage.writeOAuth(json.encodeToString(pending))
        } catch (_: Exception) {
            throw CommerceFailure(
                "storage_unavailable",
                "Не удалось подготовить вход. Освободите место и попробуйте ещё раз.",
            )
        }
    }

    private fun callBinding(): String {
        try {
            // The first call generates and stores a random token, and later calls reuse the stored
            // one.
            return storage.readCallBinding() ?: randomToken().also { storage.writeCallBinding(it) }
        } catch (_: Exception) {
            throw CommerceFailure(
                "storage_unavailable",
                "Не удалось подготовить вход. Освободите место и попробуйте ещё раз.",
            )
        }
    }

    override fun verifyEntitlement(
        value: SignedEntitlement,
        accountId: String,
        nowEpochSeconds: Long,
    ): AccessClaim? = entitlementVerifier.verify(value, accountId, nowEpochSeconds)

    private suspend fun request(
        method: String,
        path: String,
        session: String? = null,
        body: JsonObject? = null,
    ): String = withContext(Dispatchers.IO) {
        // Both configuration checks run before any connection opens, so an unconfigured client
        // fails with not_configured rather than a network error.
        val resolvedBaseUrl = baseUrl ?: throw CommerceFailure(
            "not_configured",
            "Сервис входа пока недоступен. Бесплатные занятия работают без входа.",
        )
        if (!entitlementVerifier.configured) {
            throw CommerceFailure(
                "not_configured",
                "Сервис входа пока недоступен. Попробуйте позже.",
            )
        }
        // path must begin with a slash, because the base URL has its trailing slashes trimmed.
        val url = URL("$resolvedBaseUrl$path")
        val connection = url.openConnection() as HttpURLConnection
        try {
            try {
                connection.apply {
                    requestMethod = method
                    connectTimeout = 15_000
                    readTimeout = 25_000
                    // Redirects are not followed, so a 3xx reply falls into the error branch.
                    instanceFollowRedirects = false
                    setRequestProperty("Accept", "application/json")
                    session?.let { setRequestProperty("Authorization", "Bearer $it") }
                    // Every POST sends a body, with {} when none is given. GET and DELETE send
                    // none.
                    if (method == "POST") {
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        outputStream.use { output ->
                            output.write((body?.toString() ?: "{}").toByteArray(Charsets.UTF_8))
                        }
                    }
                }
                val status = connection.responseCode
                // Non-2xx statuses read the error stream, which may be null. A null stream yields
                // an empty body.
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                val bytes = stream?.use { input ->
                    val output = ByteArrayOutputStream()
                    val chunk = ByteArray(4096)
                    // Each read is capped at the remaining room plus one. An oversized reply
                    // therefore stops at 131073 bytes and fails the size check below instead of
                    // being read in full.
                    while (output.size() <= MAX_RESPONSE_BYTES) {
                        val count = input.read(chunk, 0, minOf(chunk.size, MAX_RESPONSE_BYTES + 1 - output.size()))
                        if (count < 0) {
                            break
                        }
                        output.write(chunk, 0, count)
                    }
                    output.toByteArray()
                } ?: ByteArray(0)
                if (bytes.size > MAX_RESPONSE_BYTES) {
                    throw CommerceFailure(
                        "invalid_response",
                        "Не удалось прочитать ответ сервиса. Попробуйте позже.",
                    )
                }
                val responseText = String(bytes, Charsets.UTF_8)
                if (status !in 200..299) {
                    val error = runCatching {
                        json.parseToJsonElement(responseText).jsonObject["error"]?.jsonObject
                    }.getOrNull()
                    // A 401 always maps to unauthorized. Otherwise the server's error code is
                    // used, lowercased, and a missing code or unparseable body gives server_error.
                    val code = when {
                        status == 401 -> "unauthorized"
                        error != null -> error["code"]?.jsonPrimitive?.contentOrNull?.lowercase() ?: "server_error"
                        else -> "server_error"
                    }
                    // Server messages are cut to 400 characters. retryAfterSeconds is kept only
                    // when it is an integer.
                    val message = error?.get("message")?.jsonPrimitive?.contentOrNull?.take(400)
                        ?: "Сервис временно недоступен. Попробуйте ещё раз."
                    val retry = error?.get("retryAfterSeconds")?.jsonPrimitive?.intOrNull
                    throw CommerceFailure(code, message, retry)
                }
                responseText
            } catch (failure: CommerceFailure) {
                throw failure
            } catch (_: Exception) {
                throw CommerceFailure(
                    "network_unavailable",
                    "Не удалось связаться с сервисом. Проверьте интернет и повторите.",
                )
            }
        } finally {
            // Runs on every path, whether the request succeeds or fails.
            connection.disconnect()
        }
    }

    /**
     * Trims whitespace and trailing slashes, then requires https with a host and no user info,
     * query or fragment. Any violation or parse error returns null, which leaves the client
     * unconfigured.
     */
    private fun validatedBaseUrl(value: String): String? = runCatching {
        val normalized = value.trim().trimEnd('/')
        val uri = URI(normalized)
        require(uri.host != null && uri.userInfo == null && uri.query == null && uri.fragment == null)
        require(uri.scheme == "https")
        uri.toString()
    }.getOrNull()

    private companion object {
        // A 128 * 1024 = 131072 byte cap on any response body.
        const val MAX_RESPONSE_BYTES = 128 * 1024
    }
}
