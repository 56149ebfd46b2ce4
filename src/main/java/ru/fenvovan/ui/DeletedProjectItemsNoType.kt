package ru.fenvovan.ui

// Default content type for list items: none.
object DeletedProjectItemsNoType : (Any?) -> Any? {
    /**
     * Returns null for any item, so all items share one type.
     */
    override fun invoke(item: Any?) = null
}
