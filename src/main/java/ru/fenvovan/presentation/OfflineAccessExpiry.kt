/*
 * Waits until an account's offline full-access grant runs out, then revokes full access in the
 * controller's mutable state, unless that state has changed meanwhile.
 */
package ru.fenvovan.presentation

import kotlinx.coroutines.delay

private suspend fun CommerceController.expireOfflineAccess(triple: Triple<String?, Long?, Boolean>) {
    val (accountId, offlineUntil, fullAccess) = triple
    if (fullAccess && accountId != null && offlineUntil != null) {
        // The deadline and clock are multiplied by 1000 to get delay milliseconds. For example,
        // offlineUntil 100 at clock 40 waits 60000 ms, and a past deadline resumes at once.
        delay((offlineUntil - clock()).coerceAtLeast(0L) * 1000L)
        val state = mutable.value
        // Only revoke access if the state still refers to the same offline grant.
        if (state.account?.id == accountId && state.offlineUntil == offlineUntil && state.fullAccess) {
            // Only subscriptions can count as expired. A null accessUntil never expires.
            val expired = if (state.accessKind == "subscription") {
                (state.accessUntil ?: Long.MAX_VALUE) <= clock()
            } else {
                false
            }
            // Full access is cleared either way, and only the message depends on expired.
            mutable.value = state.copy(
                fullAccess = false,
                accessLabel = null,
                accessConfirmed = false,
                message = if (expired) {
                    "Оплаченный период закончился. Подключитесь к интернету, чтобы проверить доступ или продлить его на сайте."
                } else {
                    "Подключитесь к интернету, чтобы подтвердить доступ к полной программе."
                },
            )
        }
    }
}
