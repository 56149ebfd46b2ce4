package ru.fenvovan.data

/** Ошибка чтения или записи хранилища. */
class StorageFailure(message: String, cause: Throwable? = null) : Exception(message, cause)
