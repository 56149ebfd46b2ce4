/*
 * Runs one controller operation and turns its outcome into state. A closed payment becomes a
 * status, coroutine cancellation propagates, session errors sign the user out, and other failures
 * show a message while keeping locally verified access. The finally clears busy only when no newer
 * operation or gateway change has advanced operationEpoch since this one started.
 */
package ru.fenvovan.presentation

import java.util.concurrent.CancellationException

@Suppress("TooGenericExceptionCaught")
internal suspend fun CommerceController.runOperationBody(
    block: suspend () -> Unit,
    epoch: Long,
) {
    try {
        try {
            block()
        } catch (cancelled: CommerceCancelled) {
            // The user closed the payment; report it as a status, not as an error.
            mutable.value = mutable.value.copy(
                status = "Оплата закрыта. Можно вернуться к ней позже.",
            )
        } catch (error: CancellationException) {
            // Rethrown so that cancelling the job is not shown as a network error.
            throw error
        } catch (error: Exception) {
            // Clears the saved session and resets to the email step, keeping any loaded sign-in
            // methods.
            if (error is CommerceFailure && error.code in setOf("unauthorized", "session_expired")) {
                save(null)
                mutable.value = CommerceState(
                    seller = client.seller,
                    authStep = AccountStep.EMAIL,
                    methods = mutable.value.methods,
                    configured = client.configured,
                    paymentsReady = client.paymentsReady,
                    message = "Сессия завершилась. Войдите в аккаунт покупки, чтобы восстановить доступ.",
                )
            } else {
                // Access is recomputed from the local session, so a failed call does not take away
                // access that is still verified.
                val claim = session?.let { verified(it) }
                // Offline mode applies only to network_unavailable while the stored entitlement is
                // active. In that case a status replaces the error message.
                val offline = claim?.active == true && error is CommerceFailure && error.code == "network_unavailable"
                mutable.value = mutable.value.copy(
                    accessConfirmed = claim?.active == true,
                    accessExpiresAt = claim?.takeIf { it.active }?.expiresAt,
                    fullAccess = claim?.active == true,
                    status = if (offline) {
                        "Нет связи с сервисом. Подтверждённый полный доступ сохранён — можно продолжать занятия без сети."
                    } else {
                        null
                    },
                    message = if (offline) {
                        null
                    } else {
                        (error as? CommerceFailure)?.message
                            ?: "Нет связи с сервисом. Проверьте интернет и повторите. Бесплатные занятия доступны без сети."
                    },
                )
            }
        }
    } finally {
        if (epoch == operationEpoch) {
            mutable.value = mutable.value.copy(busy = false, operation = "")
        }
    }
}
