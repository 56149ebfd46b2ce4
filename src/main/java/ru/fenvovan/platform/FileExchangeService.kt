/*
 * Suspending operations to export bytes under a suggested name, and to import bytes that may be
 * null.
 */
package ru.fenvovan.platform

interface FileExchangeService {
    suspend fun exportFile(
        suggestedName: String,
        bytes: ByteArray
    ): Boolean
    suspend fun importFile(): ByteArray?

}
