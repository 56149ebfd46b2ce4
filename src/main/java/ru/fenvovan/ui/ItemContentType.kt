/*
 * Looks up items[index], so a bad index throws, then always returns null.
 */
package ru.fenvovan.ui

import ru.fenvovan.content.LessonDefinition

class ItemContentType(private val items: List<LessonDefinition>) : (Int) -> Nothing? {
    override fun invoke(index: Int): Nothing? {
        items[index]
        return null
    }
}
