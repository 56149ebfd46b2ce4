/*
 * Serializable pair holding a theory title and its body text.
 */
package ru.fenvovan.content

import kotlinx.serialization.Serializable

@Serializable
data class TheoryBlock(val title: String, val body: String)
