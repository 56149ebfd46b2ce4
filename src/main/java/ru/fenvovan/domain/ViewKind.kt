package ru.fenvovan.domain

import kotlinx.serialization.Serializable

/** Вид рабочего поля. */
@Serializable
enum class ViewKind {
    /** Монтажный вид. */
    MOUNTING,

    /** Принципиальная схема. */
    SCHEMATIC,
}
