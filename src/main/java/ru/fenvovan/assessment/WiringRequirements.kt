/*
 * Checks a lesson's wiring constraints against a circuit document and returns one message for each
 * unmet constraint. `unmet` keeps only the four handled kinds. WIRE kinds look for a direct wire
 * between the two pins, in either direction. NODE kinds instead search a graph of wires plus
 * permanent component bridges. That graph is built once per call, and only when a NODE constraint
 * is present.
 */
package ru.fenvovan.assessment

import ru.fenvovan.content.LessonDefinition
import ru.fenvovan.domain.CircuitDocument
import ru.fenvovan.domain.PinRef
import ru.fenvovan.domain.forEachPermanentBridge

internal object WiringRequirements {
    private val kinds = setOf(
        "REQUIRE_WIRE",
        "FORBID_WIRE",
        "REQUIRE_NODE",
        "FORBID_NODE"
    )

    internal fun handles(kind: String): Boolean = kind in kinds

    fun unmet(lesson: LessonDefinition, document: CircuitDocument): List<String> {
        val wiringConstraints = lesson.constraints.filter { handles(it.kind) }
        if (wiringConstraints.isEmpty()) return emptyList()
        // Skipping the graph build keeps purely WIRE lessons from scanning components.
        val connections = if (wiringConstraints.any { it.kind.endsWith("_NODE") }) {
            fixedConnections(document)
        } else {
            emptyMap()
        }

        return wiringConstraints.mapNotNull { constraint ->
            val from = readPin(constraint.target)
            val to = readPin(constraint.value)
            // A malformed reference produces a message rather than being silently skipped, so the
            // constraint still counts as unmet.
            if (from == null || to == null) {
                return@mapNotNull "В условии задания не указаны обе точки соединения."
            }

            val connected = if (constraint.kind.endsWith("_NODE")) {
                connected(connections, from, to)
            } else {
                document.wires.any {
                    (it.from == from && it.to == to) || (it.from == to && it.to == from)
                }
            }
            val required = constraint.kind.startsWith("REQUIRE_")
            // A constraint is met when connectivity equals its REQUIRE_ flag; for example,
            // FORBID_WIRE with the wire present gives true versus false, so the `else` message is
            // returned.
            if (connected == required) {
                null
            } else {
                val pair = "«${AssessmentLanguage.contactName(document, from)}» и «${AssessmentLanguage.contactName(document, to)}»"
                when (constraint.kind) {
                    "REQUIRE_WIRE" -> "Соедините проводом точки $pair."
                    "REQUIRE_NODE" -> "Соедините $pair. Можно использовать выводы одной пары клеммника или одной шины."
                    "FORBID_NODE" -> "Разделите $pair. Сейчас между ними есть путь через провода или соединённые внутри клеммы."
                    else -> "Удалите дополнительный провод между точками $pair."
                }
            }
        }
    }

    private fun readPin(text: String): PinRef? {
        // Splits a `componentId.pinId` reference at its last dot; both parts must be non-empty.
        val separator = text.lastIndexOf('.')
        if (separator !in 1 until text.lastIndex) return null
        return PinRef(text.substring(0, separator), text.substring(separator + 1))
    }

    private fun fixedConnections(document: CircuitDocument): Map<PinRef, Set<PinRef>> {
        val links = linkedMapOf<PinRef, MutableSet<PinRef>>()

        fun join(a: PinRef, b: PinRef) {
            links.getOrPut(a) { linkedSetOf() }.add(b)
            links.getOrPut(b) { linkedSetOf() }.add(a)
        }

        // Wires with either end failing `hasPin` are left out, so they cannot create a node path.
        document.wires.forEach { wire ->
            if (document.hasPin(wire.from) && document.hasPin(wire.to)) join(wire.from, wire.to)
        }
        document.components.forEach { component ->
            component.forEachPermanentBridge(::join)
        }
        return links
    }

    private fun connected(links: Map<PinRef, Set<PinRef>>, a: PinRef, b: PinRef): Boolean {
        // Breadth-first search marks pins visited when queued, so each pin is queued at most once;
        // `a == b` is true even without links.
        val queue = ArrayDeque(listOf(a))
        val visited = mutableSetOf(a)
        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            if (current == b) return true
            // A pin with no wires or bridges is absent from the map and has no neighbours.
            links[current].orEmpty().forEach { next ->
                if (visited.add(next)) queue.addLast(next)
            }
        }
        return false
    }
}
