/*
 * Finds spans of text that name glossary terms, schematic component designations, breaker markings
 * or lesson codes, and builds a TheoryTerm explanation for each matched id. matches first runs one
 * alternation of every glossary alias and keeps hits that pass boundary and context checks. It
 * then runs the component, breaker and lesson patterns in turn, and each hit drops any earlier
 * overlapping span. term turns the breaker:, lesson: and component: ids into terms on the fly and
 * passes all other ids to TheoryGlossary.
 */
package ru.fenvovan.content

object GlossaryMatcher {
    /**
     * Aliases of terms whose id starts with "unit-"; a hit on one of these directly after a digit
     * still counts as bounded.
     */
    private val units: Set<String> by lazy { TheoryGlossary.terms.filter { it.id.startsWith("unit-") }.flatMap { it.aliases }.toSet() }

    /**
     * All-lowercase Cyrillic aliases of three or more letters also get a capitalized copy, so they
     * match at sentence start. distinctBy keeps the first term id for a repeated alias. Sorting
     * longest first matters because regex alternation takes the first alternative that fits at a
     * position.
     */
    private val entries: List<Pair<String, String>> by lazy {
        TheoryGlossary.terms.flatMap { term -> (term.aliases + term.label).flatMap { alias ->
            if (alias.length >= 3 && alias.all { it in 'а'..'я' || it == 'ё' }) {
                listOf(alias, alias.replaceFirstChar { it.uppercase() })
            } else listOf(alias)
        }.distinct().map { it to term.id } }
            .filter { it.first.isNotBlank() }.distinctBy { it.first }.sortedByDescending { it.first.length }
    }

    /**
     * Keys are unique because entries is distinct by alias, and each pattern hit equals one
     * escaped alias exactly, so getValue in matches finds it.
     */
    private val lookup: Map<String, String> by lazy {
        entries.toMap()
    }

    private val pattern: Regex by lazy { Regex(entries.joinToString("|") { Regex.escape(it.first) }) }
    /**
     * Two-letter prefixes come before single letters so QF wins over Q. An optional terminal
     * follows '.' or ':', e.g. "S1.2" gives S, 1, 2 and "QF3:+" gives QF, 3, +.
     */
    private val component = Regex(
        "(?<![A-Za-zА-Яа-яЁё0-9_])" +
            "(PE|QF|SB|XT|[VLSRKQFPHNEGX])([0-9]+)" +
            "(?:[.:]([A-Za-zА-Яа-яЁё0-9]+|[+−-]))?" +
            "(?![A-Za-zА-Яа-яЁё0-9_])"
    )
    private val breaker = Regex(
        "(?<![A-Za-zА-Яа-яЁё0-9_])(?:B16|C16)(?![A-Za-zА-Яа-яЁё0-9_])"
    )
    /**
     * Matches codes such as M01, M01-02 or T05 as whole tokens.
     */
    private val lesson = Regex(
        "(?<![A-Za-zА-Яа-яЁё0-9_])(?:M[0-9]{2}(?:-[0-9]{2})?|T[0-9]{2})(?![A-Za-zА-Яа-яЁё0-9_])"
    )
    /**
     * Detects text ending in a word like вариант or образец, so a following single letter is read
     * as a label rather than a term.
     */
    private val namedLabelRegex = Regex(
        "(комплект[а-яё]*|вариант[а-яё]*|набор[а-яё]*|образец|образца)\\s*$",
        RegexOption.IGNORE_CASE
    )

    private fun token(c: Char) = c.isLetterOrDigit() || c == '_'

    fun matches(text: String): List<GlossaryMatch> {
        val result = pattern.findAll(text).mapNotNull { m ->
            val previous = text.getOrNull(m.range.first - 1)
            val next = text.getOrNull(m.range.last + 1)
            // An edge is accepted if the neighbour is absent or not a letter, digit or underscore,
            // or if the alias itself starts or ends with such a non-token character.
            val boundary = (
                previous == null ||
                    !token(previous) ||
                    !token(m.value.first()) ||
                    (units.contains(m.value) && previous.isDigit())
                ) &&
                (
                next == null || !token(next) || !token(m.value.last())
                )
            // These single letters double as units or symbols, so they count only when they are
            // the whole trimmed text or appear in the unit context checked below.
            val ambiguousLetter = m.value in setOf(
                "А", "A", "В", "V", "с", "s", "ч", "h", "м", "m"
            ) && text.trim() != m.value
            val contextBefore = text.take(m.range.first).trimEnd()
            val insideNamedStructure =
                m.value in setOf("A", "B", "C", "D", "А", "Б", "В", "Г") &&
                namedLabelRegex.containsMatchIn(contextBefore)
            // contextBefore is already trimmed, so "5 В" passes through the digit check.
            val validUnitContext = !ambiguousLetter ||
                contextBefore.lastOrNull()?.isDigit() == true ||
                contextBefore.endsWith("Ответ,") ||
                contextBefore.endsWith("Единица:") ||
                contextBefore.endsWith("единица:")
            if (boundary && validUnitContext && !insideNamedStructure) {
                // The end is exclusive, one past the last matched character.
                GlossaryMatch(m.range.first, m.range.last + 1, lookup.getValue(m.value))
            } else null
        }.toMutableList()
        // L1, L2 and L3 without a terminal are skipped, which leaves any glossary hit on them in
        // place.
        component.findAll(text).forEach { match ->
            if (match.groupValues[1] == "L" &&
                match.groupValues[2] in listOf("1", "2", "3") &&
                match.groupValues[3].isEmpty()
            ) return@forEach
            // Half-open overlap test: an existing span is removed if it shares at least one
            // character with this match.
            result.removeAll { it.start < match.range.last + 1 && it.end > match.range.first }
            result += GlossaryMatch(match.range.first, match.range.last + 1, "component:${match.value}")
        }
        breaker.findAll(text).forEach { match ->
            result.removeAll { it.start < match.range.last + 1 && it.end > match.range.first }
            result += GlossaryMatch(match.range.first, match.range.last + 1, "breaker:${match.value}")
        }
        lesson.findAll(text).forEach { match ->
            result.removeAll { it.start < match.range.last + 1 && it.end > match.range.first }
            result += GlossaryMatch(match.range.first, match.range.last + 1, "lesson:${match.value}")
        }
        // Passes append out of order, so spans are re-sorted by start; gaps between spans are
        // normal.
        return result.sortedBy { it.start }
    }

    fun term(id: String): TheoryTerm {
        // For "C16", type is 'C' and current is "16".
        if (id.startsWith("breaker:")) {
            val marking = id.removePrefix("breaker:")
            val type = marking.first()
            val current = marking.drop(1)
            return TheoryTerm(
                id,
                "$marking — маркировка автомата",
                listOf(marking),
                "В такой маркировке автомата $type обозначает времятоковую характеристику, а $current — номинальный ток в амперах. Это не тип УЗО и не обещание мгновенного отключения при этом токе.",
                "Для $marking номинал In = $current А. Нужное время отключения проверяют по характеристике и условиям линии.",
                "Буква и номинал не определяют все параметры и пригодность аппарата; проверяют его документацию."
            )
        }
        if (id.startsWith("lesson:")) {
            val code = id.removePrefix("lesson:")
            // Copies the generic "lesson-code" term, replacing only its first three properties.
            return TheoryGlossary.term("lesson-code").copy(
                id,
                "$code — код занятия",
                listOf(code)
            )
        }
        if (!id.startsWith("component:")) return TheoryGlossary.term(id)
        val raw = id.removePrefix("component:")
        // "S1.2" gives designation "S1", terminal "2", letter "S" and number "1"; "QF3:+" gives
        // letter "QF" and terminal "+".
        val designation = raw.substringBefore('.').substringBefore(':')
        val terminalId = if ('.' in raw) raw.substringAfter('.') else if (':' in raw) raw.substringAfter(':') else ""
        val letter = designation.takeWhile { !it.isDigit() }
        val number = designation.drop(letter.length)
        // Only V, L, R and S get a specific noun; every other letter falls back to the generic
        // legend description.
        val kind = when (letter) {
            "V" -> "источник питания"
            "L" -> "лампу"
            "R" -> "резистор"
            "S" -> "выключатель или переключатель"
            else -> null
        }
        val description = if (kind == null) {
            "$designation — обозначение объекта на схеме с номером $number. Буквы уточняют по легенде, а номер не является показанием прибора."
        } else {
            "В учебных схемах $designation обозначает $kind с номером $number. Это имя детали, а не её напряжение, ток или номинал."
        }
        val terminal = if (terminalId.isEmpty()) ""
        else " После точки или двоеточия указан конкретный вывод: $terminalId."
        return TheoryTerm(
            id,
            raw,
            listOf(raw),
            description + terminal,
            "S1.2 — второй вывод выключателя S1.",
            "Сначала найдите объект по имени и легенде, затем нужный подписанный контакт. Номер сам по себе не означает фазу или полярность."
        )
    }
}
