/*
 * Round-trips a circuit document through CircuitArchive export and import, and checks that damaged
 * or oversized bytes are refused with a typed reason. Import can take an id supplier, so the
 * restored document may differ from the source only in its id.
 */
package ru.fenvovan.data

import org.junit.Assert.assertEquals
import org.junit.Test
import ru.fenvovan.domain.CircuitDocument
import ru.fenvovan.domain.ComponentInstance
import ru.fenvovan.domain.PinRef
import ru.fenvovan.domain.Placement
import ru.fenvovan.domain.ViewKind
import ru.fenvovan.domain.ViewLayout
import ru.fenvovan.domain.Wire

class CircuitArchiveTest {
    private val document = CircuitDocument(
        id = "p1",
        components = listOf(ComponentInstance("S1", "SourceDC24"), ComponentInstance("R1", "Resistor", mapOf("r" to 47.0))),
        wires = listOf(Wire("w1", PinRef("S1", "+"), PinRef("R1", "1"))),
        layouts = ViewKind.entries.associateWith { ViewLayout(placements = mapOf("R1" to Placement(120.0, 40.0, 90))) },
        title = "Делитель",
    )

    /**
     * Returns the ArchiveError carried by an ArchiveFailure, or null when import succeeds or
     * throws anything else, so a wrong exception type also fails the assertions.
     */
    private fun refusal(bytes: ByteArray): ArchiveError? =
        (runCatching { CircuitArchive.import(bytes) }.exceptionOrNull() as? ArchiveFailure)?.reason

    @Test
    fun exportThenImportGivesTheSameCircuit() {
        assertEquals(document.copy(id = "p2"), CircuitArchive.import(CircuitArchive.export(document)) { "p2" })
    }

    @Test
    fun brokenOrOversizedArchiveIsRefused() {
        val archive = CircuitArchive.export(document)
        // Byte 50 lies inside manifest.json's stored data, so its CRC no longer matches.
        assertEquals(ArchiveError.INVALID_ZIP, refusal(archive.copyOf().also { it[50] = (it[50] + 1).toByte() }))
        // A zero-filled buffer one byte over MAX_COMPRESSED is not a valid zip, yet it must be
        // refused as TOO_LARGE, so the size check has to come before parsing.
        assertEquals(ArchiveError.TOO_LARGE, refusal(ByteArray(CircuitArchive.MAX_COMPRESSED + 1)))
    }
}
