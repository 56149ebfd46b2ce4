/*
 * Result of opening a project: its snapshot and the recoveredFromBackup flag.
 */
package ru.fenvovan.data

data class OpenedProject(
    val snapshot: ProjectSnapshot,
    val recoveredFromBackup: Boolean = false,
)
