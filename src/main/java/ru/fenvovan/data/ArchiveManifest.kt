/*
 * Serializable archive header: format version (default 1), model profile, and integer versions per
 * component name.
 */
package ru.fenvovan.data

import kotlinx.serialization.Serializable
import ru.fenvovan.domain.ModelProfile

@Serializable
data class ArchiveManifest(
    val formatVersion: Int = 1,
    val modelProfile: ModelProfile,
    val componentVersions: Map<String, Int>,
)
