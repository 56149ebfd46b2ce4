package ru.fenvovan.presentation

/** Сравнивает записи по целочисленному ключу. */
class SolveEntryComparator<T> : Comparator<Map.Entry<Int, T>> {
    /**
     * Orders by ascending key only; values are ignored, so equal keys compare as 0.
     */
    override fun compare(a: Map.Entry<Int, T>, b: Map.Entry<Int, T>): Int = a.key.compareTo(b.key)
}
