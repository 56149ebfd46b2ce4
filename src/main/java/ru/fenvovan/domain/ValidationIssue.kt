package ru.fenvovan.domain

import kotlinx.serialization.Serializable

/** Диагностика проверки проекта. */
@Serializable
data class ValidationIssue(
    val code: ValidationCode,
    val message: String,
    val target: String? = null,
)
