/*
 * Serializable record for one source: identifier, title, link and scope, all required strings.
 */
package ru.fenvovan.content

import kotlinx.serialization.Serializable

@Serializable
data class TheorySource(
    val id: String,
    val title: String,
    val url: String,
    val scope: String,
)
