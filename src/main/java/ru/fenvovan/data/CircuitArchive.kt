/*
 * Packs a circuit document into a zip of three JSON entries and restores it, validating the
 * document both ways. Export checks the document and its layouts, then builds a manifest from the
 * model profile and the catalog schema version of each component type used. It writes the document
 * without layouts in one entry and the layouts map in another. Import reads the entries and checks
 * the manifest's format and component versions against the catalog. It then cross-checks the
 * document against the manifest, gives it a fresh id, fills in absent views and validates it
 * again.
 */
package ru.fenvovan.data

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import ru.fenvovan.domain.CircuitDocument
import ru.fenvovan.domain.ComponentCatalog
import ru.fenvovan.domain.ViewKind
import ru.fenvovan.domain.ViewLayout
import ru.fenvovan.domain.validateDocument

/** CRC-32 with the reflected IEEE polynomial. */
fun crc32(bytes: ByteArray): Long {
    // The register starts as all ones and is inverted at the end, so an empty array gives 0.
    var value = 0xffffffffL
    bytes.forEach { byte ->
        value = value xor (byte.toLong() and 0xff)
        repeat(8) {
            // The condition reads the bit before the shift: when the bit shifted out is 1, the
            // polynomial is xored in.
            value = (value ushr 1) xor if (value and 1L != 0L) 0xedb88320L else 0L
        }
    }
    return value xor 0xffffffffL
}

object CircuitArchive {
    // Archive size limits in bytes.
    const val MAX_COMPRESSED = 20 * 1024 * 1024
    const val MAX_UNCOMPRESSED = 50 * 1024 * 1024

    fun export(document: CircuitDocument): ByteArray {
        // All validation issues are joined into one failure message instead of stopping at the
        // first.
        validateDocument(document).takeIf { it.isNotEmpty() }?.let {
            throw ArchiveFailure(ArchiveError.INVALID_DOCUMENT, it.joinToString { issue -> issue.message })
        }
        document.validateLayouts()
        val manifest = ArchiveManifest(
            modelProfile = document.modelProfile,
            componentVersions = document.components
                .map { it.typeId }
                .distinct()
                .associateWith { ComponentCatalog.get(it)!!.schemaVersion },
        )
        return SafeZip.write(
            linkedMapOf(
                "manifest.json" to storageJson.encodeToString(manifest).encodeToByteArray(),
                "circuit.json" to storageJson.encodeToString(document.copy(layouts = emptyMap())).encodeToByteArray(),
                "layouts.json" to storageJson.encodeToString(document.layouts).encodeToByteArray(),
            ),
        )
    }

    fun `import`(bytes: ByteArray, identifier: () -> String = ::newIdentifier): CircuitDocument {
        try {
            val contents = SafeZip.read(bytes)
            // A missing entry fails as INVALID_ZIP; malformed UTF-8 throws and is rewrapped by the
            // generic handler below.
            fun entry(name: String) = contents[name]?.decodeToString(throwOnInvalidSequence = true)
                ?: throw ArchiveFailure(ArchiveError.INVALID_ZIP, "В архиве отсутствует $name")
            val manifest = storageJson.decodeFromString<ArchiveManifest>(entry("manifest.json"))
            if (manifest.formatVersion !in 0..1) {
                throw ArchiveFailure(
                    ArchiveError.UNSUPPORTED_VERSION,
                    "Формат ${manifest.formatVersion} пока не поддерживается. Исходный файл сохранён.",
                )
            }
            manifest.componentVersions.forEach { (typeId, schemaVersion) ->
                val definition = ComponentCatalog.get(typeId) ?: throw ArchiveFailure(
                    ArchiveError.UNKNOWN_COMPONENT,
                    "Неизвестная деталь $typeId. Исходный файл сохранён.",
                )
                // Accepts versions from 1 up to the catalog's current one; with catalog version 2,
                // only 1 and 2 pass.
                if (schemaVersion > definition.schemaVersion || schemaVersion < 1) {
                    throw ArchiveFailure(
                        ArchiveError.UNSUPPORTED_VERSION,
                        "Версия детали $typeId не поддерживается",
                    )
                }
            }
            var document = storageJson.decodeFromString<CircuitDocument>(entry("circuit.json"))
            val layouts = storageJson.decodeFromString<Map<ViewKind, ViewLayout>>(entry("layouts.json"))
            // Format 0 may carry schema 0; it is lifted to 1 before the checks that follow.
            if (manifest.formatVersion == 0 && document.schemaVersion == 0) {
                document = document.copy(schemaVersion = 1)
            }
            if (document.modelProfile != manifest.modelProfile) {
                throw ArchiveFailure(ArchiveError.INVALID_DOCUMENT, "Профиль манифеста не совпадает со схемой")
            }
            // Every component type must be listed, otherwise its schema version would escape the
            // check above.
            document.components.forEach {
                if (it.typeId !in manifest.componentVersions) {
                    throw ArchiveFailure(ArchiveError.INVALID_DOCUMENT, "Манифест не описывает все типы деталей")
                }
            }
            val imported = document.copy(
                id = identifier(),
                layouts = ViewKind.entries.associateWith { layouts[it] ?: ViewLayout() },
            )
            // Validation runs on the final document, after the new id and the filled layouts are
            // in place.
            validateDocument(imported).takeIf { it.isNotEmpty() }?.let {
                throw ArchiveFailure(ArchiveError.INVALID_DOCUMENT, it.joinToString { issue -> issue.message })
            }
            imported.validateLayouts()
            return imported
        } catch (failure: ArchiveFailure) {
            // Rethrown unchanged so the specific error kind is not replaced by the generic wrapper
            // below.
            throw failure
        } catch (e: Exception) {
            // Any other exception, such as a JSON decoding error, is reported as a damaged file.
            throw ArchiveFailure(
                ArchiveError.INVALID_DOCUMENT,
                "Файл схемы повреждён: ${e.message ?: "неверные данные"}",
            )
        }
    }

    /**
     * Layouts may reference only existing component and wire ids, and every coordinate must be
     * finite.
     */
    private fun CircuitDocument.validateLayouts() {
        val componentIds = components.map { it.id }.toSet()
        val wireIds = wires.map { it.id }.toSet()
        layouts.values.forEach { layout ->
            if (layout.placements.keys.any { it !in componentIds } ||
                layout.wireRoutes.keys.any { it !in wireIds }
            ) {
                throw ArchiveFailure(ArchiveError.INVALID_DOCUMENT, "Компоновка ссылается на отсутствующую деталь или провод")
            }
            if (!layout.camera.zoom.isFinite() ||
                !layout.camera.x.isFinite() ||
                !layout.camera.y.isFinite() ||
                layout.camera.zoom !in 0.1..10.0
            ) {
                throw ArchiveFailure(ArchiveError.INVALID_DOCUMENT, "Недопустимый масштаб или положение камеры")
            }
            if (layout.placements.values.any { !it.x.isFinite() || !it.y.isFinite() } ||
                layout.wireRoutes.values.flatten().any { !it.x.isFinite() || !it.y.isFinite() }
            ) {
                throw ArchiveFailure(ArchiveError.INVALID_DOCUMENT, "Некорректные координаты")
            }
        }
    }

}
