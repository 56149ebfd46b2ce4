package ru.fenvovan.data

/** Строка настроек; по умолчанию id = 1. */
data class SettingsEntity(
    val id: Int = 1,
    val payload: String,
)
