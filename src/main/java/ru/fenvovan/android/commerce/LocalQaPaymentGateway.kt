/*
 * Provides a test payment flow that charges nothing: tokenize shows a dialog and turns the chosen
 * row into a scenario token, while confirm always fails. Both calls first require
 * localCommerceQaEnabled() to return true, and otherwise check throws IllegalStateException. The
 * dialog is shown on the main thread and suspends until the user picks a row, backs out, or the
 * coroutine is cancelled.
 */
package ru.fenvovan.android.commerce

import android.app.AlertDialog
import androidx.activity.ComponentActivity
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import ru.fenvovan.presentation.CommerceCancelled
import ru.fenvovan.presentation.CommerceFailure
import ru.fenvovan.presentation.CommercePaymentGateway
import ru.fenvovan.presentation.PaymentToken

internal class LocalQaPaymentGateway(
    private val activity: ComponentActivity,
) : CommercePaymentGateway {
    override suspend fun tokenize(amount: String, currency: String): PaymentToken =
        withContext(Dispatchers.Main.immediate) {
            check(localCommerceQaEnabled())
            suspendCancellableCoroutine { continuation ->
                val scenarios = arrayOf("qa-succeeded", "qa-pending", "qa-canceled")
                val dialog = AlertDialog.Builder(activity)
                    .setTitle("Тестовая оплата — списаний нет")
                    .setItems(
                        arrayOf(
                            "Успешно · $amount $currency",
                            "Ожидает подтверждения",
                            "Платёж отменён",
                        ),
                    ) { _, which ->
                        if (continuation.isActive) {
                            continuation.resume(
                                PaymentToken(scenarios[which], "BANK_CARD"),
                            )
                        }
                    }
                    .setOnCancelListener {
                        // Backing out resumes with CommerceCancelled, and isActive stops a second
                        // resume after a row was picked or the coroutine was cancelled.
                        if (continuation.isActive) {
                            continuation.resumeWithException(
                                CommerceCancelled(),
                            )
                        }
                    }
                    .create()
                // The cancellation handler may run off the main thread, so the dismissal is posted
                // to the UI thread.
                continuation.invokeOnCancellation {
                    activity.runOnUiThread { dialog.dismiss() }
                }
                dialog.show()
            }
        }

    override suspend fun confirm(url: String, paymentMethodType: String) {
        check(localCommerceQaEnabled())
        throw CommerceFailure(
            "qa_confirmation_unexpected",
            "Тестовый платёж не должен открывать банковское подтверждение.",
        )
    }
}
