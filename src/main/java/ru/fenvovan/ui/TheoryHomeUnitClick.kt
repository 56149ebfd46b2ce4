/*
 * Click callback that passes the captured unit's id to onUnit when invoked.
 */
package ru.fenvovan.ui

import ru.fenvovan.content.TheoryUnit

internal class TheoryHomeUnitClick(
    private val onUnit: (String) -> Unit,
    private val unit: TheoryUnit,
) : () -> Unit {
    override fun invoke() = onUnit(unit.id)
}
