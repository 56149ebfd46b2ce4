/*
 * Tracks the blown-fuse exercise of one lesson. from finds the latest reading in the current
 * revision that matches the requirement expecting FUSE_BLOWN. It then checks whether the same
 * meter later recorded the other requirement's normal reading, or whether a replacement event was
 * logged. complete combines these results, and MeasurementEvidence uses normalRecorded to keep
 * other requirements pending.
 */
package ru.fenvovan.assessment

import ru.fenvovan.content.LessonDefinition
import ru.fenvovan.domain.Measurement
import ru.fenvovan.domain.MeasurementReason

data class MeterFuseEvidence(
    val warning: RequiredMeasurement,
    val meterId: String,
    val replaced: Boolean,
    val normalRequired: Boolean,
    val normalRecorded: Boolean,
) {
    val complete get() = replaced && (!normalRequired || normalRecorded)
    companion object {
        // The key embeds the count of FUSE_BLOWN readings from that meter in the revision, so each
        // further blow needs a fresh replacement event.
        fun replacementEvent(revision: Long, id: String, journal: List<Measurement>): String =
            "meter-fuse-replaced:$revision:$id:${journal.count {
                it.circuitRevision == revision && it.id == id && it.reason == MeasurementReason.FUSE_BLOWN
            }}"

        fun from(
            lesson: LessonDefinition,
            revision: Long,
            journal: List<Measurement>,
            events: List<String>,
            tripped: Set<String> = emptySet(),
        ): MeterFuseEvidence? {
            if (lesson.id != "M06-04") return null
            val required = MeasurementEvidence.requirements(lesson.functionalTests)
            val warning = required.firstOrNull { it.assertion.expected == "FUSE_BLOWN" } ?: return null
            val index = journal.indexOfLast {
                it.circuitRevision == revision && MeasurementEvidence.matches(warning, it)
            }
            if (index < 0) return null
            val id = journal[index].id
            // The first requirement other than the warning is the normal reading expected after
            // replacement.
            val normal = required.firstOrNull {
                it != warning
            }
            // A blank id, or the id measurement, never yields a recorded normal reading. Any
            // normal reading must come after the latest blown one.
            val recorded = id.isNotBlank() && id != "measurement" && normal != null &&
                journal.drop(index + 1).any {
                    it.id == id && it.circuitRevision == revision &&
                        MeasurementEvidence.matches(normal, it)
                }
            // A meter that is still tripped never counts as replaced.
            val replaced = id !in tripped && (recorded || events.contains(
                replacementEvent(revision, id, journal),
            ))
            return MeterFuseEvidence(warning, id, replaced, normal != null, recorded)
        }
    }
}
