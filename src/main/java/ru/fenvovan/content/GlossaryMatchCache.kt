/*
 * Caches matcher results per text, evicting least recently used texts until both the entry limit
 * and the total-character budget hold; texts longer than the budget are matched but never stored.
 */
package ru.fenvovan.content

/** Bounded LRU cache of glossary matches keyed by text. */
class GlossaryMatchCache(
    private val maxEntries: Int = 256,
    private val maxCharacters: Int = 96_000,
    private val matcher: (String) -> List<GlossaryMatch> = GlossaryMatcher::matches,
) {
    init {
        require(maxEntries in 1..256)
        require(maxCharacters in 1..96_000)
    }

    private val entries = LinkedHashMap<String, List<GlossaryMatch>>()
    private var characters = 0

    val entryCount: Int
        get() = entries.size

    val retainedCharacters: Int
        get() = characters

    fun matches(text: String): List<GlossaryMatch> {
        // Reinserting a hit moves it to the map's end, so the first key is the least recently
        // used.
        entries.remove(text)?.let { cached ->
            entries[text] = cached
            return cached
        }

        val fresh = matcher(text)
        if (text.length > maxCharacters) return fresh

        // Evicts oldest keys, subtracting their lengths, until one more entry fits both limits.
        while (entries.size >= maxEntries || characters + text.length > maxCharacters) {
            val oldestKey = entries.keys.first()
            entries.remove(oldestKey)
            characters -= oldestKey.length
        }
        entries[text] = fresh
        characters += text.length
        return fresh
    }
}
