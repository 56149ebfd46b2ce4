/*
 * Carries a machine-readable code, a user message and an optional retry delay.
 */
package ru.fenvovan.presentation

class CommerceFailure(
    val code: String,
    message: String,
    val retryAfterSeconds: Int? = null,
) : Exception(message)
