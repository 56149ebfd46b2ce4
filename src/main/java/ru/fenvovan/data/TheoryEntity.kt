package ru.fenvovan.data

/** Строка теории с необязательной резервной копией; по умолчанию id = 1. */
data class TheoryEntity(
    val id: Int = 1,
    val payload: String,
    val backupPayload: String? = null,
)
