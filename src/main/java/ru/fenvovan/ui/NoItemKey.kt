/*
 * Key function that ignores its item and always returns null.
 */
package ru.fenvovan.ui

object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
