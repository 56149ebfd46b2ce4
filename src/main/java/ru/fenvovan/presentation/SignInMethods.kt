package ru.fenvovan.presentation

import kotlinx.serialization.Serializable

/**
 * Доступные методы входа: по e-mail, по SMS, по звонку и список внешних провайдеров.
 */
@Serializable
data class SignInMethods(
    val email: Boolean = true,
    val sms: Boolean = false,
    val call: Boolean = false,
    val providers: List<String> = emptyList(),
)
