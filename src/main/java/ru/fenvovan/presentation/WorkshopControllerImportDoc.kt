/*
 * Decodes archive bytes into a CircuitDocument through CircuitArchive.import.
 */
package ru.fenvovan.presentation

import ru.fenvovan.data.CircuitArchive
import ru.fenvovan.domain.CircuitDocument

internal suspend fun importDoc(bytes: ByteArray): CircuitDocument = CircuitArchive.import(bytes)
