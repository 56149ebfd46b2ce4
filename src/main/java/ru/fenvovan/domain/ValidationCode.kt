/*
 * Serializable set of ten codes naming kinds of validation problem, such as duplicate ids,
 * dangling pins or exceeded limits.
 */
package ru.fenvovan.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ValidationCode {
    SCHEMA_VERSION, DUPLICATE_ID, UNKNOWN_TYPE, DANGLING_PIN, SELF_CONNECTION, DUPLICATE_WIRE,
    INVALID_PARAMETER, SOURCE_CONFLICT, LIMIT_EXCEEDED, UNSUPPORTED_MODEL
}
