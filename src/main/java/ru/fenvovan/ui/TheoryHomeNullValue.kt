/*
 * Function object that ignores its argument and always returns null.
 */
package ru.fenvovan.ui

internal object TheoryHomeNullValue : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
