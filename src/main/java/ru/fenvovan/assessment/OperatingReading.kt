package ru.fenvovan.assessment

import ru.fenvovan.content.StepKind

/**
 * One asserted branch or power reading and the sequence of control masks that led to it.
 *
 * [revisited] is true when the same mask and target were already reached earlier in the
 * scenario's mask sequence. [ordered] is true for every reading of a scenario in which at least
 * one reading is revisited; such readings are keyed by their position in the sequence.
 */
internal data class OperatingReading(
    val positions: List<Int>,
    val target: String,
    val kind: StepKind,
    val scenarioId: String,
    val sourceIndex: Int,
    val revisited: Boolean,
    val ordered: Boolean = false,
) {
    /**
     * Never throws in practice: the evidence builder always starts the mask sequence with the
     * initial configuration.
     */
    val mask: Int get() = positions.last()

    /**
     * Ordered keys use sequence length, so a mask revisited later gets a distinct key. Unordered
     * keys depend only on mask and target.
     */
    fun eventKey(revision: Long): String =
        if (ordered) "operating-sequence:$revision:$scenarioId:${positions.size}:$target"
        else "operating-reading:$revision:${mask}:$target"
}
