package ru.fenvovan.ui

class ProjectItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * Looks up the caller's key for the item at this position in items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
