/*
 * Turns the checkout SDK's activity screens into suspend calls that either return a result or
 * throw a typed failure. tokenize and confirm switch to the main dispatcher, store a continuation
 * in a field and launch an intent. The matching launcher callback then takes and clears that field
 * and resumes the caller with a PaymentToken, with Unit, or with CommerceCancelled or
 * CommerceFailure. While either continuation field is set, both methods refuse with
 * payment_in_progress, so only one payment screen is open at a time.
 */
package ru.fenvovan.android.commerce

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine
import java.math.BigDecimal
import java.util.Currency
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import ru.fenvovan.presentation.CommerceCancelled
import ru.fenvovan.presentation.CommerceFailure
import ru.fenvovan.presentation.CommercePaymentGateway
import ru.fenvovan.presentation.PaymentToken
import ru.yoomoney.sdk.kassa.payments.Checkout
import ru.yoomoney.sdk.kassa.payments.checkoutParameters.Amount
import ru.yoomoney.sdk.kassa.payments.checkoutParameters.PaymentMethodType
import ru.yoomoney.sdk.kassa.payments.checkoutParameters.PaymentParameters
import ru.yoomoney.sdk.kassa.payments.checkoutParameters.SavePaymentMethod

// YooKassa checkout. Cancellation and failures are typed and Russian-first;
// the SDK resumes via Activity Result APIs.

internal class AndroidPaymentGateway(
    private val activity: ComponentActivity,
) : CommercePaymentGateway {
    /**
     * Set only from launching the tokenize screen until its result, its cancellation or a failed
     * launch; while non-null, new calls are refused.
     */
    private var tokenContinuation: CancellableContinuation<PaymentToken>? = null
    /**
     * Plays the same role for the confirmation screen; tokenize and confirm both read the two
     * fields as one busy flag.
     */
    private var confirmationContinuation: CancellableContinuation<Unit>? = null

    /**
     * Launchers are registered at construction, which AndroidX allows only before the activity
     * reaches STARTED, so the gateway must be built early in the activity's lifecycle.
     */
    private val tokenizeLauncher: ActivityResultLauncher<Intent> = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result: ActivityResult ->
        val continuation = tokenContinuation ?: return@registerForActivityResult
        // Cleared before resuming so the next tokenize call is not rejected as
        // payment_in_progress.
        tokenContinuation = null
        // A cancelled caller has already received its exception, and resuming it again would
        // throw.
        if (!continuation.isActive) return@registerForActivityResult
        when {
            // Checked first, so a cancel is reported as CommerceCancelled whatever data came back.
            result.resultCode == Activity.RESULT_CANCELED -> continuation.resumeWithException(CommerceCancelled())
            result.resultCode == Activity.RESULT_OK && result.data != null -> try {
                // Parsing the returned intent can throw; any exception becomes the same
                // tokenization_failed error as a result with no data.
                val tokenization = Checkout.createTokenizationResult(result.data!!)
                continuation.resume(
                    PaymentToken(
                        token = tokenization.paymentToken,
                        paymentMethodType = tokenization.paymentMethodType.name,
                    ),
                )
            } catch (exception: Exception) {
                continuation.resumeWithException(
                    CommerceFailure(
                        code = "tokenization_failed",
                        message = "Не удалось подготовить платёж. Попробуйте ещё раз.",
                    ),
                )
            }
            else -> continuation.resumeWithException(
                CommerceFailure(
                    code = "tokenization_failed",
                    message = "Не удалось подготовить платёж. Попробуйте ещё раз.",
                ),
            )
        }
    }

    private val confirmationLauncher: ActivityResultLauncher<Intent> = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result: ActivityResult ->
        val continuation = confirmationContinuation ?: return@registerForActivityResult
        confirmationContinuation = null
        if (!continuation.isActive) return@registerForActivityResult
        // Only a cancel or the SDK error code counts as a failure; any other result code,
        // RESULT_OK included, resumes as success.
        when (result.resultCode) {
            Activity.RESULT_CANCELED -> continuation.resumeWithException(CommerceCancelled())
            Checkout.RESULT_ERROR -> continuation.resumeWithException(
                CommerceFailure(
                    code = "confirmation_failed",
                    message = "Подтверждение не завершилось. Проверяем платёж.",
                ),
            )
            else -> continuation.resume(Unit)
        }
    }

    /**
     * amount must parse as a BigDecimal (for example "199.00"), and currency must be an ISO 4217
     * code such as "RUB"; otherwise the constructors throw their own exceptions rather than
     * CommerceFailure.
     */
    override suspend fun tokenize(amount: String, currency: String): PaymentToken =
        withContext(Dispatchers.Main.immediate) {
            checkConfiguration()
            // A set field in either slot blocks a new tokenization, so tokenize and confirm never
            // overlap.
            if (tokenContinuation != null || confirmationContinuation != null) {
                throw CommerceFailure(
                    code = "payment_in_progress",
                    message = "Платёж уже открыт. Завершите его или вернитесь назад.",
                )
            }
            val parameters = PaymentParameters(
                amount = Amount(BigDecimal(amount), Currency.getInstance(currency)),
                title = "ЭлектроНавык · полный доступ",
                subtitle = "32 темы и 88 заданий. Один платёж, без подписки.",
                clientApplicationKey = "",
                shopId = "",
                savePaymentMethod = SavePaymentMethod.OFF,
                paymentMethodTypes = setOf(
                    PaymentMethodType.BANK_CARD,
                    PaymentMethodType.SBERBANK,
                    PaymentMethodType.SBP,
                ),
            )
            // Suspends until the launcher callback, a cancellation or a failed launch resumes it.
            suspendCancellableCoroutine { continuation ->
                tokenContinuation = continuation
                // The identity check means a cancellation clears only its own continuation, never
                // one stored later.
                continuation.invokeOnCancellation {
                    if (tokenContinuation === continuation) tokenContinuation = null
                }
                try {
                    tokenizeLauncher.launch(Checkout.createTokenizeIntent(activity, parameters))
                } catch (exception: Exception) {
                    // Cleared before resuming so the busy check does not block the next attempt.
                    tokenContinuation = null
                    continuation.resumeWithException(
                        CommerceFailure(
                            code = "payment_unavailable",
                            message = "Не удалось открыть оплату. Попробуйте позже.",
                        ),
                    )
                }
            }
        }

    override suspend fun confirm(url: String, paymentMethodType: String) {
        withContext(Dispatchers.Main.immediate) {
            checkConfiguration()
            if (tokenContinuation != null || confirmationContinuation != null) {
                throw CommerceFailure(
                    code = "payment_in_progress",
                    message = "Платёж уже открыт. Завершите его или вернитесь назад.",
                )
            }
            // Matches case-insensitively under Locale.ROOT, so "bank_card" becomes BANK_CARD; an
            // unknown name throws invalid_payment_method before anything is stored or launched.
            val type = runCatching { PaymentMethodType.valueOf(paymentMethodType.uppercase(Locale.ROOT)) }
                .getOrNull()
                ?: throw CommerceFailure(
                    code = "invalid_payment_method",
                    message = "Не удалось открыть подтверждение. Проверьте статус платежа.",
                )
            suspendCancellableCoroutine { continuation ->
                confirmationContinuation = continuation
                continuation.invokeOnCancellation {
                    if (confirmationContinuation === continuation) {
                        confirmationContinuation = null
                    }
                }
                try {
                    confirmationLauncher.launch(
                        Checkout.createConfirmationIntent(
                            activity,
                            url,
                            type,
                            "",
                            "",
                        ),
                    )
                } catch (exception: Exception) {
                    confirmationContinuation = null
                    continuation.resumeWithException(
                        CommerceFailure(
                            code = "confirmation_unavailable",
                            message = "Не удалось открыть подтверждение. Проверьте статус платежа.",
                        ),
                    )
                }
            }
        }
    }

    /**
     * Throws not_configured when either checked value is blank; both methods call it first, so in
     * that case nothing is stored or launched.
     */
    private fun checkConfiguration() {
        if ("".isBlank() || "".isBlank()) {
            throw CommerceFailure(
                code = "not_configured",
                message = "Оплата сейчас недоступна. Бесплатные занятия работают без покупки.",
            )
        }
    }
}
