/*
 * Enumerates the possible causes of an archive failure, carried by ArchiveFailure.
 */
package ru.fenvovan.data

enum class ArchiveError {
    TOO_LARGE, INVALID_ZIP, UNSAFE_PATH, DUPLICATE_ENTRY, UNSUPPORTED_VERSION, UNKNOWN_COMPONENT, INVALID_DOCUMENT
}
