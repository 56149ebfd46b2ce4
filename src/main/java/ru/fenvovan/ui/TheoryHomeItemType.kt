/*
 * Looks up items[index] and returns contentType for that item, which may be null.
 */
package ru.fenvovan.ui

internal class TheoryHomeItemType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
