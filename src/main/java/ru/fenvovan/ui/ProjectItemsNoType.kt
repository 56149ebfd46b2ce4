package ru.fenvovan.ui

// Default content type for list items: none.
object ProjectItemsNoType : (Any?) -> Any? {
    /**
     * Every item reports the same null content type.
     */
    override fun invoke(item: Any?) = null
}
