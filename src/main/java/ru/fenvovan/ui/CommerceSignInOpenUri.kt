/*
 * Adapts a UriHandler into a function that opens the given URI.
 */
package ru.fenvovan.ui

import androidx.compose.ui.platform.UriHandler

internal class CommerceSignInOpenUri(private val receiver: UriHandler) : (String) -> Unit {
    override operator fun invoke(uri: String) = receiver.openUri(uri)
}
