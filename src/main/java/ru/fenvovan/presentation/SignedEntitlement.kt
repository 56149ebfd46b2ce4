package ru.fenvovan.presentation

import kotlinx.serialization.Serializable

/**
 * Подписанный дескриптор прав: [payload] - текст полезной нагрузки, [signature] - его подпись.
 */
@Serializable
data class SignedEntitlement(
    val payload: String,
    val signature: String,
)
