/*
 * Splits items into disjoint groups: each item starts as its own root, join links two roots, and
 * root follows parent links.
 */
package ru.fenvovan.simulation

/** Простое объединение-поиск для построения эквипотенциальных групп. */
class UnionFind<T>(items: List<T>) {
    private val parent: MutableMap<T, T> = items.associateWithTo(mutableMapOf()) { it }

    fun root(item: T): T {
        val p = parent[item] ?: throw NetworkException("Отсутствующий вывод $item")
        if (p == item) return item
        // Pointing item straight at its root shortens later lookups.
        val r = root(p)
        parent[item] = r
        return r
    }

    fun join(a: T, b: T) {
        val ra = root(a)
        val rb = root(b)
        if (ra != rb) parent[rb] = ra
    }
}
