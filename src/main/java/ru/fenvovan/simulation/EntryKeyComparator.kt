package ru.fenvovan.simulation

import kotlin.comparisons.compareValues

// Orders map entries by their string key.
internal class EntryKeyComparator<T> : Comparator<T> {
	/**
	 * Both arguments must be map entries. Null keys sort before any string.
	 */
	override fun compare(a: T, b: T) = compareValues((a as Map.Entry<String?, Double?>).key, (b as Map.Entry<String?, Double?>).key)
}
