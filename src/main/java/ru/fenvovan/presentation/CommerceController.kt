/*
 * Runs the account and purchase flow as a ViewModel, exposing one CommerceState flow. Sign-in by
 * email, phone code, call or OAuth, email linking, order payment and access refresh all call
 * CommerceClient. Most network work goes through runOperation, which sets busy, advances
 * operationEpoch and launches a job, and most entry points return early while busy. The shared
 * state is the stored session. save writes it to the client store and then to the field, and
 * verified derives access from its entitlement and the clock. Login and refresh both end in
 * applyAccount and accept, which re-verify the entitlement before saving.
 */
package ru.fenvovan.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import ru.fenvovan.data.platformNowMillis

/**
 * Returns the number as "+79…" or null. Example: "8 (912) 345-67-89" passes the character check
 * and gives digits 89123456789. With no plus, the leading 8 becomes 7, so the result is
 * +79123456789. "912 345 67 89" gives ten digits starting with 9, so it gets a 7 prefix.
 */
internal fun normalizePhone(input: String): String? {
    val value = input.trim()
    // Allows an optional leading plus and then 10 to 24 characters made of digits, spaces,
    // parentheses, dots and dash characters. Separators count toward that length.
    val allowed = Regex("^\\+?[0-9\\s().–—-]{10,24}$")
    if (!allowed.matches(value)) return null
    var digits = buildString { value.forEach { if (it in '0'..'9') append(it) } }
    // The rewrites apply only to input without a plus, so "+8…" keeps its 8 and then fails the
    // final check.
    if (!value.startsWith('+')) {
        if (digits.length == 11 && digits.startsWith('8')) digits = "7" + digits.drop(1)
        else if (digits.length == 10 && digits.startsWith('9')) digits = "7$digits"
    }
    // Only exactly 11 digits starting with 79 pass.
    if (!Regex("^79[0-9]{9}$").matches(digits)) return null
    return "+$digits"
}

/**
 * By default the client and gateway are the unavailable versions, the clock returns whole seconds,
 * and identifier returns a random UUID string, which purchase uses as the order request id.
 */
class CommerceController(
    internal val client: CommerceClient = UnavailableCommerceClient,
    private var payments: CommercePaymentGateway = UnavailablePaymentGateway,
    internal val clock: () -> Long = { platformNowMillis() / 1000L },
    private val identifier: () -> String = { UUID.randomUUID().toString() },
) : ViewModel() {
    // The seller and both readiness flags are copied from the client. signOut, deleteAccount and
    // session expiry rebuild the state the same way.
    internal val mutable = MutableStateFlow(
        CommerceState(seller = client.seller, configured = client.configured, paymentsReady = client.paymentsReady),
    )
    val state: StateFlow<CommerceState> = mutable.asStateFlow()
    // Null when signed out. After init it is written only by save and deleteAccount, so the field
    // and the client store stay in step.
    internal var session: StoredCommerceSession? = null
    private var operationJob: Job? = null
    // Advanced by every runOperation and every gateway change. runOperationBody clears busy only
    // while its own epoch is still the latest, so a cancelled job cannot unlock a newer operation.
    internal var operationEpoch: Long = 0

    fun nowSeconds(): Long = clock()

    // Decided from the stored session and the clock alone, with no network call.
    fun hasCurrentAccess(): Boolean {
        val value = session ?: return false
        return verified(value)?.active == true
    }

    fun attachPayments(gateway: CommercePaymentGateway) {
        // The same gateway keeps the running operation.
        if (payments === gateway) return
        // Changing the gateway cancels the running job. busy is then cleared here, because the
        // cancelled job's finally sees a newer epoch and leaves busy alone. onForeground then
        // re-derives access and may start a quiet refresh.
        payments = gateway
        operationEpoch++
        operationJob?.cancel()
        mutable.value = mutable.value.copy(busy = false, operation = "")
        onForeground()
    }

    init {
        // A single collector lives as long as the ViewModel. Each distinct expiry starts a timer,
        // and collectLatest cancels the previous timer when the expiry changes or becomes null.
        viewModelScope.launch {
            state.map { it.accessExpiresAt }
                .distinctUntilChanged()
                .collectLatest { expiresAt ->
                    // Re-check access once the verified entitlement runs out.
                    if (expiresAt != null) {
                        // Example: expiresAt 1000 with clock 940 waits 60 000 ms. An expiry
                        // already in the past fires at once because of coerceAtLeast.
                        delay((expiresAt - clock()).coerceAtLeast(0L) * 1_000L)
                        onForeground()
                    }
                }
        }
        // A failing read counts as having no session.
        session = runCatching { client.readSession() }.getOrNull()
        session?.let { saved ->
            val verifiedEntitlement = verified(saved)
            // Restores the saved account and access before any network call. fullAccess depends
            // only on the local entitlement check.
            mutable.value = mutable.value.copy(
                account = saved.account,
                fullAccess = verifiedEntitlement?.active == true,
                accessKind = saved.accessKind,
                accessUntil = saved.accessUntil,
                accessExpiresAt = verifiedEntitlement?.takeIf { it.active }?.expiresAt,
                email = saved.account?.email.orEmpty(),
            )
        }
        // Start-up refresh runs only when a session exists and the client is configured.
        if (session != null && client.configured) refreshAccess(quiet = true)
    }

    // Opens the email step. Sign-in methods are loaded only once; later calls reuse the cached
    // methods.
    fun startSignIn() {
        if (mutable.value.busy) return
        mutable.value = mutable.value.copy(authStep = AccountStep.EMAIL, message = null, error = null)
        if (mutable.value.methods == null) loadSignInMethods()
    }

    // The default contact is picked in the order email, call, SMS. SMS is also chosen when no
    // method is offered at all.
    fun loadSignInMethods() = runOperation("Загружаем способы входа…") {
        val methods = client.signInMethods()
        mutable.value = mutable.value.copy(
            methods = methods,
            contact = when {
                methods.email -> SignInContact.EMAIL
                methods.call -> SignInContact.CALL
                else -> SignInContact.SMS
            },
        )
    }

    fun startEmailLink() {
        // Works only for a signed-in user. Linking mode makes requestCode and submitCodeBody use
        // the account email endpoints with the session token.
        if (session == null || mutable.value.busy) return
        mutable.value = mutable.value.copy(
            authStep = AccountStep.EMAIL,
            contact = SignInContact.EMAIL,
            linkingEmail = true,
            challenge = null,
            message = null,
            error = null,
        )
    }

    fun overview() {
        if (mutable.value.busy) return
        mutable.value = mutable.value.copy(authStep = AccountStep.OVERVIEW, linkingEmail = false, challenge = null, error = null)
    }
    fun changeContact() {
        if (mutable.value.busy) return
        mutable.value = mutable.value.copy(authStep = AccountStep.EMAIL, challenge = null, message = null, error = null)
    }

    fun selectContact(contact: SignInContact) {
        if (!mutable.value.busy) mutable.value = mutable.value.copy(
            contact = contact,
            message = null,
            error = null,
        )
    }
    fun dismissMessage() { mutable.value = mutable.value.copy(message = null, error = null) }

    // Runs validation and duplicate checks before the busy-guarded operation starts.
    fun requestCode(input: String) {
        if (mutable.value.busy) return
        val email = input.trim().lowercase(Locale.ROOT)
        // Rejects addresses longer than 254 characters, and any address that does not have exactly
        // one @ followed by a dot in the part after it.
        if (email.length > 254 || !Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$").matches(email)) {
            mutable.value = mutable.value.copy(error = "Введите email целиком, например name@mail.ru.")
            return
        }
        // Repeating the same address while a challenge is held and the resend time has not come is
        // ignored, so no second code is sent.
        if (email == mutable.value.email && mutable.value.challenge != null && clock() < mutable.value.resendAt) return
        runOperation("Отправляем код…") {
            // Linking mode is read inside the job. If the session is gone, requireNotNull throws
            // and runOperationBody reports it as an error.
            val linkingEmail = mutable.value.linkingEmail
            val challenge = if (linkingEmail) {
                client.requestAccountEmail(requireNotNull(session).token, email)
            } else {
                client.requestCode(email)
            }
            // Resend and expiry are stored as absolute clock seconds. With clock 1000 and
            // resendAfterSeconds 60, resendAt is 1060.
            mutable.value = mutable.value.copy(
                authStep = AccountStep.CODE,
                challenge = challenge,
                email = email,
                contact = SignInContact.EMAIL,
                resendAt = clock() + challenge.resendAfterSeconds,
                expiresAt = clock() + challenge.expiresInSeconds,
                message = null,
            )
        }
    }

    fun requestPhoneCode(input: String, method: SignInContact) {
        // EMAIL is not a phone method, so that call is ignored.
        if (mutable.value.busy || method == SignInContact.EMAIL) return
        val phone = normalizePhone(input)
        if (phone == null) {
            mutable.value = mutable.value.copy(error = "Введите российский мобильный номер, например +7 999 123-45-67.")
            return
        }
        val current = mutable.value
        // A request is sent only if the number or method changed, no challenge is held, or the
        // resend time has passed; otherwise nothing happens.
        if (phone != current.phone || current.contact != method || current.challenge == null || clock() >= current.resendAt) {
            runOperation(if (method == SignInContact.CALL) "Получаем номер для звонка…" else "Отправляем СМС…") {
                val challenge = client.requestPhoneCode(phone, method)
                // A call challenge moves to the CALL step, where checkCall polls for the call. An
                // SMS challenge moves to code entry.
                mutable.value = mutable.value.copy(
                    authStep = if (method == SignInContact.CALL) AccountStep.CALL else AccountStep.CODE,
                    challenge = challenge,
                    phone = phone,
                    contact = method,
                    resendAt = clock() + challenge.resendAfterSeconds,
                    expiresAt = clock() + challenge.expiresInSeconds,
                )
            }
        }
    }

    // Returns early without a challenge and needs exactly six digits. There is no busy check here;
    // runOperation drops the call while busy.
    fun submitCode(code: String) {
        val current = mutable.value
        val challenge = current.challenge ?: return
        if (!Regex("^[0-9]{6}$").matches(code)) {
            mutable.value = current.copy(error = "Введите 6 цифр из ${if (current.contact == SignInContact.EMAIL) "письма" else "СМС"}.")
            return
        }
        // Passes the snapshot taken before the operation, so submitCodeBody sees the same contact
        // and linking mode that were checked here.
        runOperation("Проверяем код…") { submitCodeBody(current, challenge, code) }
    }

    fun checkCall() {
        val current = mutable.value
        val challenge = current.challenge ?: return
        if (current.contact != SignInContact.CALL) return
        runOperation("Проверяем звонок…") {
            // A null response means the call has not been seen yet. The challenge stays in place
            // so the user can check again.
            val response = client.verifyPhoneCode(challenge.challengeId, SignInContact.CALL, null)
            if (response == null) mutable.value = mutable.value.copy(
                message = "Звонок ещё не найден. Проверьте, что позвонили с указанного номера, и повторите проверку.",
            ) else acceptLogin(response)
        }
    }

    // Only starts the provider flow; the result arrives later through completeOAuth or
    // oauthFailed. Any exception from open becomes browser_unavailable.
    fun startOAuth(provider: String, open: (String) -> Unit) = runOperation("Открываем сервис входа…") {
        val url = client.startOAuth(provider)
        try {
            open(url)
        } catch (_: Exception) {
            throw CommerceFailure("browser_unavailable", "Не удалось открыть браузер. Выберите другой способ входа или установите браузер.")
        }
    }

    fun completeOAuth(code: String) {
        // Ignored while signed in, so a repeated callback does not replace the session.
        if (session != null) return
        runOperation("Завершаем вход…") { acceptLogin(client.exchangeOAuth(code)) }
    }

    fun oauthFailed() {
        if (session != null || mutable.value.busy) return
        mutable.value = mutable.value.copy(
            authStep = AccountStep.EMAIL,
            error = "Вход через сервис не завершён. Попробуйте ещё раз или выберите другой способ.",
        )
    }

    // Saves the new session first and shows the locally verified access. It then fetches the
    // account to replace the entitlement and order data. If that fetch or applyAccount throws, the
    // session stays saved and runOperationBody shows the error.
    internal suspend fun acceptLogin(response: LoginResponse, emailLinked: Boolean = false) {
        val value = StoredCommerceSession(response.sessionToken, response.account, response.entitlement, clock())
        save(value)
        val verifiedEntitlement = verified(value)
        mutable.value = mutable.value.copy(
            authStep = AccountStep.OVERVIEW,
            account = response.account,
            email = response.account.email.orEmpty(),
            fullAccess = verifiedEntitlement?.active == true,
            accessKind = null,
            accessUntil = null,
            accessExpiresAt = verifiedEntitlement?.takeIf { it.active }?.expiresAt,
            sessionExpired = false,
            linkingEmail = false,
            challenge = null, pendingOrder = null,
        )
        val fresh = client.account(value.token)
        applyAccount(value, fresh)
        // Message priority: refund first, then an expired period, then confirmed full access, then
        // a linked email, and otherwise a plain sign-in note.
        mutable.value = mutable.value.copy(
            message = when {
                fresh.accessStatus == "refunded" -> "По покупке оформлен возврат. Полный доступ закрыт; бесплатные занятия остаются доступны."
                fresh.accessStatus == "expired" ->
                    "Вы вошли. Оплаченный период закончился, доступ можно продлить на сайте."
                mutable.value.fullAccess -> "Полный доступ подтверждён."
                emailLinked -> "Email подтверждён."
                else -> "Вы вошли. Оплаченный доступ будет связан с этим аккаунтом."
            },
        )
    }

    // Rejects account data whose id differs from the stored session, then saves the merged session
    // through accept. The request id is kept only while the server still reports a pending order,
    // so a finished order lets the next purchase use a new id.
    private fun applyAccount(original: StoredCommerceSession, fresh: AccountResponse) {
        if (fresh.account.id != original.account.id) {
            throw CommerceFailure("account_mismatch", "Не удалось проверить аккаунт. Войдите ещё раз.")
        }
        accept(
            original.copy(
                account = fresh.account,
                entitlement = fresh.entitlement,
                lastVerifiedAt = clock(),
                pendingOrderId = fresh.pendingOrder?.orderId,
                requestId = if (fresh.pendingOrder != null) original.requestId else null,
                accessKind = fresh.accessKind,
                accessUntil = fresh.accessUntil,
            ),
        )
        // Reached only if accept succeeded. If verification throws, the pendingOrder shown in
        // state stays as it was.
        mutable.value = mutable.value.copy(pendingOrder = fresh.pendingOrder)
    }

    // In quiet mode every message is dropped except the refund notice, which comes first in the
    // when. A pending order is checked once, without polling.
    fun refreshAccess(quiet: Boolean = false) {
        if (session == null || mutable.value.busy) return
        runOperation(if (quiet) "Обновляем доступ…" else "Проверяем доступ…") {
            // The session is read again inside the job, because it may have been cleared before
            // the job ran.
            val current = session ?: return@runOperation
            val fresh = client.account(current.token)
            applyAccount(current, fresh)
            mutable.value = mutable.value.copy(
                message = when {
                    fresh.accessStatus == "refunded" -> "По покупке оформлен возврат. Полный доступ закрыт; бесплатные занятия остаются доступны."
                    quiet -> null
                    fresh.accessStatus == "expired" -> "Оплаченный период закончился. Продлите доступ на сайте."
                    mutable.value.fullAccess -> "Полный доступ подтверждён."
                    else -> "В этом аккаунте нет активного доступа. Если оплатили с другого аккаунта, войдите в него."
                },
            )
            fresh.pendingOrder?.let { reconcile(it.orderId, poll = false) }
        }
    }

    fun getWebCheckoutUrl(): String? = client.webCheckoutUrl

    // Before paying, payments must be ready, the user must be signed in and the account must have
    // an email. A missing session or email redirects to sign-in or email linking instead of
    // failing.
    fun purchase() {
        if (mutable.value.busy || mutable.value.fullAccess) return
        if (!client.paymentsReady) {
            mutable.value = mutable.value.copy(error = "Покупка пока недоступна: продавец ещё не завершил настройку условий и оплаты. Бесплатные занятия работают.")
            return
        }
        val value = session ?: run { startSignIn(); return }
        if (value.account?.email == null) { startEmailLink(); return }
        runOperation("Готовим безопасную оплату…") {
            val current = session ?: return@runOperation
            // Reuses the stored request id across retries, so createOrder gets the same id for the
            // same attempt. The id is saved before any network call.
            val requestId = current.requestId ?: identifier()
            val saved = current.copy(requestId = requestId)
            save(saved)
            // An order already held in state is fetched again rather than created anew. Either way
            // its id is saved to the session and its data shown in state.
            val order = (mutable.value.pendingOrder?.let { client.order(saved.token, it.orderId) } ?: client.createOrder(saved.token, requestId))
                .also { save(saved.copy(pendingOrderId = it.orderId)); mutable.value = mutable.value.copy(pendingOrder = it) }
            if (order.status == "succeeded") { reconcile(order.orderId, false); return@runOperation }
            if (order.channel == "web") throw CommerceFailure("web_checkout", "Этот заказ оформлен на сайте. Продолжите оплату там или проверьте её статус здесь.")
            // Payable means the server already has a payment under way or a confirmation URL;
            // those orders go straight to confirmation and polling. Any other order gets a new
            // token and payment below.
            val payable = order.status in listOf("pending", "submitting", "waiting_for_capture", "review_required") || order.confirmationUrl != null
            if (!payable) {
                // A canceled or refunded order clears the saved order id and request id, so the
                // next purchase starts fresh.
                if (order.status in listOf("canceled", "refunded")) {
                    clearOrder()
                    throw CommerceFailure("payment_canceled", "Этот платёж отменён или возвращён. Можно начать новую покупку.")
                }
                // The order's amount and currency must equal exactly the strings compared here, or
                // the purchase stops with price_changed before tokenizing.
                if (order.amount != "990.00" || order.currency != "RUB") throw CommerceFailure("price_changed", "Цена изменилась. Обновите приложение перед оплатой.")
                val token = payments.tokenize(order.amount, order.currency)
                mutable.value = mutable.value.copy(operation = "Проверяем платёж…")
                val paying = client.payOrder(saved.token, order.orderId, token.token)
                mutable.value = mutable.value.copy(pendingOrder = paying)
                // Exceptions from confirm are dropped here. The outcome is taken from the order
                // status that reconcile polls next.
                paying.confirmationUrl?.let {
                    try {
                        // Uses the payment method type from the paid order if present, otherwise
                        // the one from the token.
                        payments.confirm(it, paying.paymentMethodType ?: token.paymentMethodType)
                    } catch (_: Exception) {
                    }
                }
                reconcile(paying.orderId, true)
                return@runOperation
            }
            val url = order.confirmationUrl
            if (url != null) {
                try {
                    // Falls back to "bank_card" when the order gives no payment method type.
                    payments.confirm(url, order.paymentMethodType ?: "bank_card")
                } catch (_: Exception) {
                }
            }
            reconcile(order.orderId, true)
        }
    }

    fun checkPayment() {
        // Takes the order id from state first, then from the saved session. With neither, nothing
        // happens.
        val orderId = mutable.value.pendingOrder?.orderId ?: session?.pendingOrderId ?: return
        runOperation("Проверяем оплату…") { reconcile(orderId, true) }
    }

    // When polling it reads the order up to 5 times, otherwise once. "created" stops silently,
    // "review_required" stops with a note, "succeeded" refreshes the account, and "canceled" or
    // "refunded" clear the order. Any other status keeps looping, and after the last read the "not
    // yet confirmed" message is set.
    private suspend fun reconcile(orderId: String, poll: Boolean) {
        val current = session ?: return
        for (index in 0 until if (poll) 5 else 1) {
            val order = client.order(current.token, orderId)
            mutable.value = mutable.value.copy(pendingOrder = order)
            when {
                order.status == "created" -> return
                order.status == "review_required" -> {
                    mutable.value = mutable.value.copy(message = "Проверка этого платежа занимает больше времени. Не оплачивайте повторно; обновите статус позже.")
                    return
                }
                order.status == "succeeded" -> {
                    val fresh = client.account(current.token)
                    // The request id is dropped because this order is finished.
                    applyAccount(current.copy(requestId = null), fresh)
                    // The thrown failure leaves pendingOrder set, so checkPayment can try again.
                    if (!mutable.value.fullAccess) throw CommerceFailure("access_pending", "Оплата получена, доступ ещё обновляется. Нажмите «Проверить оплату» чуть позже.")
                    mutable.value = mutable.value.copy(pendingOrder = null, message = "Оплата подтверждена. Вся программа открыта.")
                    return
                }
                order.status in listOf("canceled", "refunded") -> {
                    if (order.status == "refunded") applyAccount(current, client.account(current.token))
                    clearOrder()
                    mutable.value = mutable.value.copy(message = if (order.status == "refunded") "Средства возвращены. Полный доступ по этой покупке закрыт." else "Платёж отменён. Подтверждённой покупки нет; можно попробовать снова.")
                    return
                }
            }
            // There is no pause after the fifth read, so the total wait is at most four 1.5 s
            // pauses, or 6 s.
            if (poll && index < 4) delay(1_500)
        }
        mutable.value = mutable.value.copy(message = "Банк ещё не подтвердил оплату. Повторная покупка не нужна — проверьте этот платёж позже.")
    }

    // Re-derives access from the stored entitlement right away, then refreshes quietly unless
    // busy.
    fun onForeground() {
        val current = session ?: return
        val verifiedEntitlement = verified(current)
        mutable.value = mutable.value.copy(
            fullAccess = verifiedEntitlement?.active == true,
            accessExpiresAt = verifiedEntitlement?.takeIf { it.active }?.expiresAt,
        )
        // Skip the refresh while another operation runs.
        if (!mutable.value.busy && client.configured) refreshAccess(quiet = true)
    }

    // Clears the local session before anything else. If the store write fails, the user stays
    // signed in and sees an error. On success the state is rebuilt from scratch, which also drops
    // cached sign-in methods.
    fun signOut() {
        if (mutable.value.busy) return
        val token = session?.token
        try {
            save(null)
        } catch (_: Exception) {
            mutable.value = mutable.value.copy(
                error = "Не удалось завершить выход на устройстве. Освободите место и повторите.",
            )
            return
        }
        mutable.value = CommerceState(seller = client.seller, configured = client.configured, paymentsReady = client.paymentsReady, message = "Вы вышли. Связь оплаченного доступа с аккаунтом сохранена. Учебный прогресс остался на устройстве.")
        // Server logout is best effort; the local session is already gone.
        if (token != null) viewModelScope.launch { runCatching { client.logout(token) } }
    }

    // Only the unauthorized and session_expired failures pass through unchanged, which lets
    // runOperationBody sign the user out. Any other CommerceFailure becomes
    // account_deletion_failed and the local session stays.
    fun deleteAccount() {
        if (session == null || mutable.value.busy) return
        runOperation("Удаляем аккаунт…") {
            val value = session ?: return@runOperation
            try {
                client.deleteAccount(value.token)
            } catch (failure: CommerceFailure) {
                if (failure.code in listOf("unauthorized", "session_expired")) throw failure
                throw CommerceFailure(
                    "account_deletion_failed",
                    "Удаление не подтверждено. Сохранённый вход пока остаётся на устройстве. Подключитесь к интернету и повторите.",
                )
            }
            // After the server deletion succeeds, the session field is cleared even if the store
            // write fails; the error text then tells the user.
            val localCleared = runCatching { client.saveSession(null) }.isSuccess
            session = null
            mutable.value = CommerceState(
                seller = client.seller,
                configured = client.configured,
                paymentsReady = client.paymentsReady,
                message = "Аккаунт удалён. Покупку через него больше нельзя восстановить. Учебный прогресс и схемы остались на устройстве.",
                error = if (localCleared) {
                    null
                } else {
                    "Не удалось стереть сохранённый вход на устройстве. Доступ в текущем сеансе закрыт; после перезапуска потребуется проверка аккаунта."
                },
            )
        }
    }

    // Drops both the pending order id and the request id, so the next purchase creates a new
    // order.
    private fun clearOrder() {
        session?.let { save(it.copy(pendingOrderId = null, requestId = null)) }
        mutable.value = mutable.value.copy(pendingOrder = null)
    }

    // The store write comes first; if it throws, the field keeps its old value.
    internal fun save(value: StoredCommerceSession?) { client.saveSession(value); session = value }

    // Checks the entitlement against the account id and the current clock before saving. A null
    // claim throws invalid_entitlement, and nothing is saved.
    private fun accept(value: StoredCommerceSession) {
        val verifiedEntitlement = client.verifyEntitlement(value.entitlement, value.account.id, clock())
            ?: throw CommerceFailure("invalid_entitlement", "Не удалось подтвердить доступ. Повторите проверку при подключении к интернету.")
        save(value)
        mutable.value = mutable.value.copy(
            account = value.account,
            fullAccess = verifiedEntitlement.active,
            accessKind = value.accessKind,
            accessUntil = value.accessUntil,
            accessExpiresAt = verifiedEntitlement.takeIf { it.active }?.expiresAt,
            sessionExpired = false,
            email = value.account?.email.orEmpty(),
        )
    }

    // Dropped while busy. Otherwise it takes a new epoch, shows the label, clears old messages and
    // launches the block in viewModelScope. runOperationBody later clears busy.
    private fun runOperation(label: String, block: suspend () -> Unit) {
        if (mutable.value.busy) return
        val epoch = ++operationEpoch
        mutable.value = mutable.value.copy(
            busy = true,
            operation = label,
            message = null,
            error = null,
        )
        operationJob = viewModelScope.launch { runOperationBody(block, epoch) }
    }

    // Example: with clock 1000, a lastVerifiedAt of 1400 returns null, while 1250 goes on to the
    // normal check.
    internal fun verified(value: StoredCommerceSession): AccessClaim? {
        // A verification time more than five minutes ahead of the clock is not trusted.
        if (clock() + 300 < value.lastVerifiedAt) return null
        return client.verifyEntitlement(value.entitlement, value.account.id, clock())
    }

}
