/*
 * Exception that pairs an ArchiveError reason with a message, so callers can branch on the cause.
 */
package ru.fenvovan.data

class ArchiveFailure(val reason: ArchiveError, message: String) : Exception(message)
