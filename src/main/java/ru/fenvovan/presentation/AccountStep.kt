/*
 * Names four account steps: overview, email, code and call.
 */
package ru.fenvovan.presentation

enum class AccountStep { OVERVIEW, EMAIL, CODE, CALL }
