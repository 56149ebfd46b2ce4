/*
 * Holds the seller's legal and support settings as a serializable record whose fields all have
 * defaults, so absent keys decode to empty, zero or false. The ready property decides whether the
 * record is usable by combining the approval flag with format checks on each field, using
 * publicHttps for both URLs. localQa returns a placeholder that ready always rejects because
 * localQaOnly is true.
 */
package ru.fenvovan.presentation

import kotlinx.serialization.Serializable

@Serializable
data class SellerDetails(
    val sellerName: String = "",
    val sellerTaxId: String = "",
    val supportEmail: String = "",
    val privacyUrl: String = "",
    val termsUrl: String = "",
    val documentVersion: String = "",
    val dataStorageLocation: String = "",
    val emailProvider: String = "",
    val financialRetentionPolicy: String = "",
    val backupRetentionDays: Int = 0,
    val legalApproved: Boolean = false,
    val localQaOnly: Boolean = false,
) {
    /**
     * The tax id must be exactly twelve digits and not one repeated digit, so 111111111111 fails
     * because its set of characters has size one. Backup days are accepted from 1 through 365
     * inclusive.
     */
    val ready: Boolean
        get() = !localQaOnly &&
            legalApproved &&
            sellerName.trim().length >= 3 &&
            sellerTaxId.matches(Regex("^[0-9]{12}$")) &&
            sellerTaxId.toSet().size > 1 &&
            supportEmail.matches(Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")) &&
            !supportEmail.endsWith(".invalid") &&
            !supportEmail.endsWith(".test") &&
            privacyUrl.publicHttps() &&
            termsUrl.publicHttps() &&
            documentVersion.isNotBlank() &&
            dataStorageLocation.isNotBlank() &&
            emailProvider.isNotBlank() &&
            financialRetentionPolicy.isNotBlank() &&
            backupRetentionDays in 1..365

    companion object {
        fun localQa(): SellerDetails = SellerDetails(
            sellerName = "Локальный QA — реального продавца нет",
            sellerTaxId = "QA-NO-CHARGES",
            supportEmail = "qa@localhost.invalid",
            privacyUrl = "http://127.0.0.1/privacy",
            termsUrl = "http://127.0.0.1/terms",
            documentVersion = "local-qa",
            dataStorageLocation = "Только локальная тестовая среда",
            emailProvider = "Локальный mailbox, письма не отправляются",
            financialRetentionPolicy = "Тестовые данные существуют только в памяти QA-сервера",
            backupRetentionDays = 1,
            localQaOnly = true,
        )

        private fun String.publicHttps(): Boolean {
            // Accepts only https with a host of letters, digits, dots and hyphens, then an
            // optional port and an optional path that starts with a slash.
            val match = Regex("^https://([A-Za-z0-9.-]+)(?::[0-9]+)?(?:/[^\\s]*)?$").matchEntire(this)
                ?: return false
            val host = match.groupValues[1].lowercase()
            return '.' in host &&
                !host.endsWith(".invalid") &&
                !host.endsWith(".test") &&
                !host.endsWith(".example") &&
                host !in setOf(
                    "example.com",
                    "example.org",
                    "example.net",
                    "127.0.0.1",
                    "10.0.2.2",
                )
        }
    }
}
