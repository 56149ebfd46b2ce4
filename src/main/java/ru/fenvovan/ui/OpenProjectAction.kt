/*
 * Callable that opens a project by passing its id to the callback.
 */
package ru.fenvovan.ui

import ru.fenvovan.data.ProjectSummary

internal class OpenProjectAction(
    private val onOpen: (String) -> Unit,
    private val project: ProjectSummary,
) : () -> Unit {
    override fun invoke() = onOpen(project.id)
}
