/*
 * Index-to-key function that looks up items[index] and returns key applied to it.
 */
package ru.fenvovan.ui

internal class TheoryHomeItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
