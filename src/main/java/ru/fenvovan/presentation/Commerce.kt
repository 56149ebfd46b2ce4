/*
 * Holds the full course product id and a shared "sign-in unavailable" failure.
 */
package ru.fenvovan.presentation

const val FULL_COURSE_PRODUCT = "full_course_v1"

internal fun signInUnavailable(): Nothing =
    throw CommerceFailure("not_configured", "Этот способ входа сейчас недоступен.")
