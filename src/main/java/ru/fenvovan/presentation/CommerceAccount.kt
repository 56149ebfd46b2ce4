/*
 * Serializable account with a required id, while email, phone and name may each be null.
 */
package ru.fenvovan.presentation

import kotlinx.serialization.Serializable

@Serializable
data class CommerceAccount(
    val id: String,
    val email: String? = null,
    val phone: String? = null,
    val name: String? = null
)
