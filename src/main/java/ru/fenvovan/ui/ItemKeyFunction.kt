/*
 * Builds a position's key by passing the index and items[index] to key.
 */
package ru.fenvovan.ui

import ru.fenvovan.content.LessonDefinition

class ItemKeyFunction(
    private val key: (Int, LessonDefinition) -> Any,
    private val items: List<LessonDefinition>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
