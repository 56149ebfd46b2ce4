/*
 * Offers three contact channels for sign-in, with no extra data on any choice.
 */
package ru.fenvovan.presentation

enum class SignInContact { EMAIL, SMS, CALL }
