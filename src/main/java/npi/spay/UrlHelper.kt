package npi.spay

object UrlHelper {
    /**
     * Surrounding spaces and trailing slashes are dropped, so a query can be appended directly.
     */
    fun normalize(url: String): String = url.trim().trimEnd('/')
}
