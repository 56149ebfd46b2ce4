/*
 * Emits a CommerceState's account id, offline deadline and full-access flag as one triple.
 */
package ru.fenvovan.presentation

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Triple<String?, Long?, Boolean>>.emitAccountTriple(value: CommerceState) {
    emit(Triple(value.account?.id, value.offlineUntil, value.fullAccess))
}
