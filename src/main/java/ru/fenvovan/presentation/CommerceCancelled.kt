/*
 * Exception with no message or cause, so its type is the only information a catcher receives.
 */
package ru.fenvovan.presentation

class CommerceCancelled : Exception()
