package ru.fenvovan.presentation

import kotlinx.serialization.json.Json
import ru.fenvovan.content.LessonDefinition

internal val reportReader = Json {
    ignoreUnknownKeys = true
}

/**
 * Совпадает ли seed с перенесённым вариантом неисправности; null, если seed
 * подходит к обоим вариантам или ни к одному.
 */
fun LessonDefinition.legacyInvestigationVariant(seed: Int): Boolean? {
    val original = faultCase?.seed?.toInt() == seed
    val transferred = transferVariant.faultCase?.seed?.toInt() == seed
    return transferred.takeIf { it != original }
}
