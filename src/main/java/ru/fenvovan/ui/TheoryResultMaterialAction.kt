/*
 * A no-argument action that calls onMaterial with the unit id of the given answer record.
 */
package ru.fenvovan.ui

import ru.fenvovan.domain.TheoryAnswerRecord

internal class TheoryResultMaterialAction(
    private val onMaterial: (String) -> Unit,
    private val record: TheoryAnswerRecord
) : () -> Unit {
    override fun invoke() = onMaterial(record.unitId)
}
