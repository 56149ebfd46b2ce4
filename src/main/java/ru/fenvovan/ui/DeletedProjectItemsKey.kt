/*
 * Turns a per-item key function into an index-based key lookup over a fixed list.
 */
package ru.fenvovan.ui

class DeletedProjectItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
