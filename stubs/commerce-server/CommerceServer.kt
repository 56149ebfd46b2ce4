// Stand-in for the commerce server (https://commerce.example), which can't be had here: a plain
// in-memory HTTPS server on this machine's loopback that serves the endpoints AndroidCommerceClient
// calls, with the JSON shapes it decodes. Sign-in codes are random and printed to its console, as a
// mail or SMS would carry them. It is a billing and licence stand-in: it takes no payment (paying
// cancels the order) and signs no entitlement, so access stays unpaid.
//
// TLS: commerce-server.p12 beside this file holds a self-signed certificate for localhost, made once:
//   keytool -genkeypair -alias commerce -keyalg EC -groupname secp256r1 -sigalg SHA256withECDSA
//     -validity 36500 -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12
//     -keystore commerce-server.p12 -storepass stand-in -keypass stand-in
// trustingSslContext() gives a client context that trusts it.
package stubs.commerce

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

private const val KEYSTORE = "stubs/commerce-server/commerce-server.p12"
private val PASSWORD = "stand-in".toCharArray()

private fun keyStore(): KeyStore =
    KeyStore.getInstance("PKCS12").apply { File(KEYSTORE).inputStream().use { load(it, PASSWORD) } }

/**
 * A client context that trusts this server's certificate, e.g. for
 * HttpsURLConnection.setDefaultSSLSocketFactory(trustingSslContext().socketFactory).
 */
fun trustingSslContext(): SSLContext = SSLContext.getInstance("TLS").apply {
    init(null, TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keyStore()) }.trustManagers, null)
}

/**
 * Serves on 127.0.0.1 at [port] (0 = any free port) once started; [console] receives what a mail,
 * SMS or provider redirect would carry.
 */
class CommerceServer(port: Int = 0, private val console: (String) -> Unit = ::println) {
    private class Failure(val status: Int, val code: String, message: String) : Exception(message)
    private class Account(val id: String, var email: String? = null, val phone: String? = null)
    /**
     * For a call-in, code is the number to call; the call itself is the proof.
     */
    private class Challenge(val kind: String, val target: String, val code: String, val expiresAt: Long, val binding: String?, val accountId: String?) {
        var called = false
    }
    private class Grant(val challenge: String, val expiresAt: Long)
    private class Order(val id: String, val accountId: String, val requestId: String, var status: String)

    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val random = SecureRandom()
    private val accounts = HashMap<String, Account>()
    private val sessions = HashMap<String, String>()
    private val challenges = HashMap<String, Challenge>()
    private val grants = HashMap<String, Grant>()
    private val orders = LinkedHashMap<String, Order>()

    val baseUrl: String get() = "https://localhost:${server.address.port}"

    fun start(): CommerceServer {
        val context = SSLContext.getInstance("TLS")
        context.init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore(), PASSWORD) }.keyManagers, null, null)
        server.httpsConfigurator = HttpsConfigurator(context)
        server.createContext("/") { handle(it) }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    /**
     * A call from [phone] reaches the number its call-in challenge gave out.
     */
    @Synchronized
    fun incomingCall(phone: String) {
        challenges.values.filter { it.kind == "call" && it.target == phone }.forEach { it.called = true }
    }

    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val request = if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            200 to synchronized(this) { route(exchange.requestMethod, exchange.requestURI.path, request, token) }
        } catch (failure: Failure) {
            failure.status to error(failure.code, failure.message.orEmpty())
        } catch (_: Exception) {
            400 to error("invalid_request", "Запрос не распознан.")
        }
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, request: JsonObject, token: String?): JsonObject {
        val phone = Regex("/v1/auth/phone/(sms|call|email)/(request|verify)").matchEntire(path)?.groupValues
        val oauth = Regex("/v1/auth/oauth/(vk|yandex)/request").matchEntire(path)?.groupValues
        val orderPath = Regex("/v1/orders/([^/]+)(/pay)?").matchEntire(path)?.groupValues
        return when {
            method == "GET" && path == "/v1/auth/methods" -> buildJsonObject {
                put("email", true)
                put("sms", true)
                put("call", true)
                putJsonArray("providers") { add(JsonPrimitive("vk")); add(JsonPrimitive("yandex")) }
            }
            method == "POST" && path == "/v1/auth/email/request" -> challenge("email", request.text("email"))
            method == "POST" && path == "/v1/auth/email/verify" -> signIn(verified("email", request))
            method == "POST" && phone != null && phone[1] != "email" && phone[2] == "request" ->
                challenge(phone[1], request.text("phone"), request.optional("binding"))
            method == "POST" && phone != null && phone[2] == "verify" -> {
                val call = challenges[request.text("challengeId")]?.takeIf { phone[1] == "call" && it.kind == "call" }
                if (call != null && call.binding != request.optional("binding")) {
                    throw Failure(400, "binding_mismatch", "Проверка звонка начата на другом устройстве. Запросите звонок заново.")
                }
                if (call?.called == false) buildJsonObject { put("pending", true) } else signIn(verified(phone[1], request))
            }
            method == "POST" && oauth != null -> {
                val code = randomToken()
                grants[code] = Grant(request.text("challenge"), System.currentTimeMillis() + 600_000)
                console("oauth ${oauth[1]}: return link https://app.example/account/android/callback?code=$code")
                // The authorize URL carries no query at all. An OAuth 2.0 authorization request
                // needs at least response_type and client_id, so a provider would not start a
                // sign-in from this link. Here the code reaches the app only through the return
                // link printed to the console.
                buildJsonObject { put("url", if (oauth[1] == "vk") "https://id.vk.ru/authorize" else "https://oauth.yandex.ru/authorize") }
            }
            method == "POST" && path == "/v1/auth/oauth/exchange" -> {
                val grant = grants.remove(request.text("code"))?.takeIf { it.expiresAt > System.currentTimeMillis() }
                    ?: throw Failure(400, "oauth_expired", "Срок входа истёк. Выберите сервис ещё раз.")
                val digest = MessageDigest.getInstance("SHA-256").digest(request.text("verifier").toByteArray(Charsets.US_ASCII))
                if (Base64.getUrlEncoder().withoutPadding().encodeToString(digest) != grant.challenge) {
                    throw Failure(400, "invalid_grant", "Вход через сервис не подтверждён. Попробуйте ещё раз.")
                }
                // No provider is ever asked who signed in; the exchange only checks that the
                // verifier's SHA-256 hash matches the stored challenge. So unlike a provider
                // sign-in, every successful exchange creates a fresh account with neither email
                // nor phone, and signing in again never finds the earlier account.
                login(Account(randomToken()).also { accounts[it.id] = it })
            }
            method == "POST" && path == "/v1/account/email/request" ->
                challenge("link", request.text("email"), accountId = account(token).id)
            method == "POST" && path == "/v1/account/email/verify" -> {
                val account = account(token)
                val challenge = verified("link", request)
                if (challenge.accountId != account.id) throw Failure(400, "code_expired", "Код устарел. Запросите новый.")
                if (accounts.values.any { it.email == challenge.target && it !== account }) {
                    throw Failure(409, "email_in_use", "Этот email уже связан с другим аккаунтом.")
                }
                account.email = challenge.target
                login(account, token)
            }
            method == "GET" && path == "/v1/account" -> {
                val account = account(token)
                buildJsonObject {
                    put("account", json(account))
                    put("entitlement", entitlement(account))
                    orders.values.lastOrNull { it.accountId == account.id && it.status == "created" }?.let { put("pendingOrder", json(it)) }
                    put("accessStatus", "free")
                }
            }
            method == "DELETE" && path == "/v1/account" -> {
                val account = account(token)
                accounts.remove(account.id)
                sessions.values.removeAll { it == account.id }
                orders.values.removeAll { it.accountId == account.id }
                challenges.values.removeAll { it.accountId == account.id }
                buildJsonObject { put("deleted", true) }
            }
            method == "POST" && path == "/v1/auth/logout" -> {
                account(token)
                sessions.remove(token)
                JsonObject(emptyMap())
            }
            method == "POST" && path == "/v1/orders" -> {
                val account = account(token)
                val requestId = request.text("requestId")
                request.text("termsVersion")
                json(orders.values.find { it.accountId == account.id && it.requestId == requestId }
                    ?: Order(randomToken(), account.id, requestId, "created").also { orders[it.id] = it })
            }
            method == "POST" && orderPath != null && orderPath[2] == "/pay" -> {
                val value = order(token, orderPath[1])
                request.text("paymentToken")
                if (value.status == "created") {
                    // No payment is taken here: the order is cancelled and nothing is charged.
                    value.status = "canceled"
                    console("order ${value.id}: payment declined, this stand-in takes no payment")
                }
                json(value)
            }
            method == "GET" && orderPath != null && orderPath[2].isEmpty() -> json(order(token, orderPath[1]))
            else -> throw Failure(404, "not_found", "Не найдено.")
        }
    }

    private fun challenge(kind: String, target: String, binding: String? = null, accountId: String? = null): JsonObject {
        // For a call-in, the number given out is random and reaches no phone line. Unlike a real
        // call-in, a challenge counts as called only when incomingCall is run for its target
        // phone, as main does for each line typed on stdin.
        val code = if (kind == "call") "+7800" + "%07d".format(random.nextInt(10_000_000)) else "%06d".format(random.nextInt(1_000_000))
        val id = randomToken()
        challenges[id] = Challenge(kind, target, code, System.currentTimeMillis() + 600_000, binding, accountId)
        console(
            when (kind) {
                "call" -> "call-in: waiting for $target to call $code"
                "sms" -> "sms to $target: code $code"
                else -> "mail to $target: code $code"
            },
        )
        return buildJsonObject {
            put("challengeId", id)
            put("resendAfterSeconds", 60)
            put("expiresInSeconds", 600)
            if (kind == "call") put("callNumber", code)
        }
    }

    /**
     * The open challenge of [kind] the request names; a code is needed for all but a call.
     */
    private fun verified(kind: String, request: JsonObject): Challenge {
        val id = request.text("challengeId")
        val challenge = challenges[id]?.takeIf { it.kind == kind && it.expiresAt > System.currentTimeMillis() }
            ?: throw Failure(400, "code_expired", "Код устарел. Запросите новый.")
        if (kind != "call" && request.optional("code") != challenge.code) throw Failure(400, "invalid_code", "Неверный код. Проверьте и введите ещё раз.")
        challenges.remove(id)
        return challenge
    }

    private fun signIn(challenge: Challenge): JsonObject {
        val email = challenge.kind == "email"
        val account = accounts.values.find { if (email) it.email == challenge.target else it.phone == challenge.target }
            ?: (if (email) Account(randomToken(), email = challenge.target) else Account(randomToken(), phone = challenge.target))
                .also { accounts[it.id] = it }
        return login(account)
    }

    private fun login(account: Account, session: String? = null): JsonObject {
        val token = session ?: randomToken().also { sessions[it] = account.id }
        return buildJsonObject {
            put("sessionToken", token)
            put("account", json(account))
            put("entitlement", entitlement(account))
        }
    }

    private fun account(token: String?): Account =
        sessions[token]?.let { accounts[it] } ?: throw Failure(401, "unauthorized", "Войдите в аккаунт ещё раз.")

    private fun order(token: String?, id: String): Order =
        orders[id]?.takeIf { it.accountId == account(token).id } ?: throw Failure(404, "not_found", "Заказ не найден.")

    /**
     * An unsigned claim of no access: the app's verifier rejects it, and no key to sign one is held here.
     */
    private fun entitlement(account: Account): JsonObject {
        val now = System.currentTimeMillis() / 1000
        val claim = buildJsonObject {
            put("version", 1)
            put("accountId", account.id)
            put("productId", "full_course_v1")
            put("active", false)
            put("issuedAt", now)
            put("expiresAt", now + 86_400)
        }
        return buildJsonObject {
            put("payload", Base64.getUrlEncoder().withoutPadding().encodeToString(claim.toString().toByteArray(Charsets.UTF_8)))
            put("signature", "")
        }
    }

    private fun json(account: Account) = buildJsonObject {
        put("id", account.id)
        account.email?.let { put("email", it) }
        account.phone?.let { put("phone", it) }
    }

    private fun json(order: Order) = buildJsonObject {
        put("orderId", order.id)
        put("status", order.status)
        put("amount", "990.00")
        put("currency", "RUB")
    }

    private fun error(code: String, message: String) = buildJsonObject {
        putJsonObject("error") {
            put("code", code)
            put("message", message)
        }
    }

    private fun JsonObject.optional(name: String): String? = get(name)?.jsonPrimitive?.contentOrNull

    private fun JsonObject.text(name: String): String =
        optional(name)?.takeIf { it.isNotBlank() } ?: throw Failure(400, "invalid_request", "Не хватает поля $name.")

    private fun randomToken(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also { random.nextBytes(it) })
}

/**
 * Runs the server by hand: the port comes from the first argument (0 or none = any free port). Each
 * line typed on stdin is a phone number whose call-in call arrives.
 */
fun main(args: Array<String>) {
    val server = CommerceServer(args.firstOrNull()?.toInt() ?: 0).start()
    println("commerce stand-in at ${server.baseUrl}; point the app at it with -Dru.fenvovan.commerce.baseUrl=${server.baseUrl}")
    generateSequence(::readlnOrNull).forEach { server.incomingCall(it.trim()) }
}
