/*
 * Serializable holder for a single OAuth launch URL string.
 */
package ru.fenvovan.android.commerce

import kotlinx.serialization.Serializable

@Serializable
internal data class OAuthLaunch(val url: String)
