/*
 * Works out a learner's course standing from stored attempts, computed once as the constructor
 * initialises its fields in declaration order. Passed attempts that lack required timed, sequenced
 * or reading evidence are flagged unverified first, and those ids are then excluded from credit.
 * Other attempts are credited if their lesson accepts the saved version and variant, or if
 * older-version measurements prove the lesson's measurement requirements. The credited attempts
 * give the passed, example-only and outdated lesson sets and the per-module skill levels, which
 * skillLevel, moduleUnlocked and unfinishedProjects then query.
 */
package ru.fenvovan.presentation

import kotlinx.serialization.json.Json
import ru.fenvovan.assessment.MeasurementEvidence
import ru.fenvovan.assessment.MeterFuseEvidence
import ru.fenvovan.assessment.OperatingReadingEvidence
import ru.fenvovan.assessment.TimedEvidence
import ru.fenvovan.content.Course
import ru.fenvovan.content.CourseModule
import ru.fenvovan.content.LessonDefinition
import ru.fenvovan.content.acceptsSavedCondition
import ru.fenvovan.content.forTransfer
import ru.fenvovan.data.ProjectSummary
import ru.fenvovan.data.SkillLevel
import ru.fenvovan.data.StoredAttempt
import ru.fenvovan.data.skillLevel

/**
 * Unknown keys are ignored so that a saved report decodes to CheckedRevision and only its circuit
 * revision is read.
 */
internal val reportReader = Json {
    ignoreUnknownKeys = true
}

/**
 * Совпадает ли seed с перенесённым вариантом неисправности; null, если seed
 * подходит к обоим вариантам или ни к одному.
 */
fun LessonDefinition.legacyInvestigationVariant(seed: Int): Boolean? {
    // A seed that matches only the transferred variant gives true, one that matches only the
    // original gives false, and one that matches both or neither gives null.
    val original = faultCase?.seed?.toInt() == seed
    val transferred = transferVariant.faultCase?.seed?.toInt() == seed
    return transferred.takeIf { it != original }
}

class CourseProgress(
    attempts: List<StoredAttempt>,
    lessons: List<LessonDefinition> = Course.lessons
) {
    private val lessonsById = lessons.associateBy { it.id }
    private val legacyMeasurements = lessons
        .filter { isLegacyMeasurementLesson(it) }
        .associate { lesson -> lesson.id to MeasurementEvidence.requirements(lesson.functionalTests) }
    /**
     * Must be initialised before creditedAttempts and isOutdatedPassed, which read it; it also
     * needs legacyMeasurements, set just above.
     */
    private val unverifiedPracticeAttempts = attempts.filter(::isUnverifiedPracticeAttempt)
        .map(StoredAttempt::id)
        .toSet()
    /**
     * An attempt from an older version is credited only through a proven measurement upgrade, and
     * it is then treated as a non-transfer attempt.
     */
    private val creditedAttempts = attempts.filterNot { it.id in unverifiedPracticeAttempts }
        .mapNotNull { attempt ->
        val lesson = lessonsById[attempt.lessonId]
        if (lesson != null && lesson.acceptsSavedCondition(attempt.lessonVersion, attempt.transfer)) {
            return@mapNotNull attempt
        }
        attempt.takeIf(::provenMeasurementUpgrade)?.copy(transfer = false)
    }
    private val attemptsById = attempts.associateBy(StoredAttempt::id)
    /**
     * Counts passes even when the solution was revealed, so moduleUnlocked accepts example-only
     * lessons.
     */
    private val practisedLessonIds = creditedAttempts.filter(StoredAttempt::passed).map(StoredAttempt::lessonId).toSet()

    val passedLessonIds = creditedAttempts.filter(::isPassedAndNotRevealed).map(StoredAttempt::lessonId).toSet()
    val exampleOnlyLessonIds = practisedLessonIds - passedLessonIds
    /**
     * Lessons that also have a credited pass are removed, so a fresh pass clears the outdated
     * flag.
     */
    val outdatedPassedLessonIds = attempts.filter(::isOutdatedPassed).map(StoredAttempt::lessonId)
        .filterNot(practisedLessonIds::contains).toSet()
    private val moduleLevels = creditedAttempts.groupBy(StoredAttempt::moduleId)
        .mapValues { (moduleId, moduleAttempts) -> skillLevel(moduleId, moduleAttempts) }

    /** Open projects not superseded by a newer accepted attempt for the same lesson variant, newest first. */
    fun unfinishedProjects(projects: List<ProjectSummary>): List<ProjectSummary> {
        // The key is lesson id plus variant, and the value is the newest update time of an
        // accepted attempt for that key.
        val acceptedAttemptTimes = linkedMapOf<Pair<String, Boolean?>, Long>()
        val candidates = mutableListOf<Pair<ProjectSummary, StoredAttempt>>()
        projects.forEach { project ->
            val attempt = attemptsById[project.activeAttemptId] ?: return@forEach
            val lesson = lessonsById[project.lessonId] ?: return@forEach
            if (attempt.lessonId != lesson.id) return@forEach
            // An explicit project variant wins; otherwise a non-transfer attempt is false, the two
            // investigation lessons use the seed check, M11-08 stays null and other transfers are
            // true.
            val variant = project.alternateVariant ?: when {
                !attempt.transfer -> false
                lesson.id == "M08-07" || lesson.id == "M08-08" -> lesson.legacyInvestigationVariant(attempt.seed)
                lesson.id == "M11-08" -> null
                else -> true
            }
            // With a null variant, the attempt's own transfer flag decides which saved condition
            // must be accepted.
            if (!lesson.acceptsSavedCondition(attempt.lessonVersion, variant ?: attempt.transfer)) return@forEach
            val key = lesson.id to variant
            if (attempt.passed && !attempt.solutionRevealed && attempt.id !in unverifiedPracticeAttempts) {
                acceptedAttemptTimes[key] = maxOf(
                    acceptedAttemptTimes[key] ?: Long.MIN_VALUE,
                    attempt.updatedAt
                )
                return@forEach
            }
            val shownOnlyExample = attempt.solutionRevealed
            // Passed attempts that are revealed or unverified are not candidates either, because
            // attempt.passed is true for them.
            if (!attempt.passed && !shownOnlyExample) {
                candidates += project.copy(alternateVariant = variant) to attempt
            }
        }
        // A candidate survives only if it is at least as new as the latest accepted attempt for
        // its key: with an accepted time of 100, a candidate at 90 is dropped and one at 100 is
        // kept.
        return candidates
            .filter { (project, attempt) ->
                attempt.updatedAt >= (acceptedAttemptTimes[attempt.lessonId to project.alternateVariant] ?: Long.MIN_VALUE)
            }
            .map { it.first }
            .sortedByDescending { it.updatedAt }
    }

    fun skillLevel(moduleId: String) = moduleLevels[moduleId] ?: SkillLevel.INTRODUCING

    /**
     * A prerequisite that names an unknown module locks the module, while an empty prerequisite
     * list leaves it unlocked.
     */
    fun moduleUnlocked(module: CourseModule): Boolean = module.prerequisites.all { reference ->
        val required = modules[reference]?.lessonIds ?: return false
        required.all(practisedLessonIds::contains)
    }

    private fun provenMeasurementUpgrade(attempt: StoredAttempt): Boolean {
        val lesson = lessonsById[attempt.lessonId] ?: return false
        // Only passes from versions 1 up to one below the current version qualify: for a version-3
        // lesson, versions 1 and 2 pass this check and version 0 does not.
        if (!attempt.passed || attempt.lessonVersion !in 1 until lesson.version) return false
        val required = legacyMeasurements[attempt.lessonId].orEmpty()
        if (required.isEmpty()) return false
        // Evidence is judged only on the newest circuit revision among the stored measurements, so
        // readings from an earlier circuit cannot satisfy a requirement.
        val revision = attempt.measurements.maxOfOrNull { it.circuitRevision } ?: return false
        if (revision < 0L) return false
        val measurements = TimedEvidence.restoreMeasurements(attempt.measurements, attempt.events)
            .filter { it.circuitRevision == revision }
        return required.all { condition ->
            measurements.any { MeasurementEvidence.matches(condition, it) }
        }
    }

    private fun isUnverifiedPracticeAttempt(attempt: StoredAttempt): Boolean {
        if (!attempt.passed) return false
        val lesson = lessonsById[attempt.lessonId]
            ?: return false
        val matchesVersion = lesson.acceptsSavedCondition(attempt.lessonVersion, attempt.transfer)
        // Under a matching version a transfer attempt is checked against the transfer lesson;
        // under a non-matching version only legacy measurement lessons are checked, against the
        // current definition.
        val practiceLesson = if (matchesVersion) {
            if (attempt.transfer) lesson.forTransfer() else lesson
        } else {
            if (attempt.lessonId !in legacyMeasurements) return false
            lesson
        }
        val allRequired = MeasurementEvidence.requirements(practiceLesson.functionalTests)
        val timed = allRequired.filter { it.minimumHoldSeconds > 0.0 || it.sequence.isNotEmpty() }
        val requiresTiming = attempt.lessonId == "M05-07" && attempt.transfer
        val compares = attempt.lessonId == "M06-04"
        val returnsReadings = OperatingReadingEvidence.returns(practiceLesson).isNotEmpty()
        // Lessons with no timed, sequenced, comparison or returned-reading requirement never flag
        // an attempt.
        if (timed.isEmpty() && !requiresTiming && !compares && !returnsReadings) return false
        // If no revision can be resolved, the evidence cannot be checked, so the attempt counts as
        // unverified.
        val revision = resolveRevision(attempt) ?: return true
        val restored = TimedEvidence.restoreMeasurements(attempt.measurements, attempt.events)
            .filter { it.circuitRevision == revision }
        val pendingRequired = MeasurementEvidence.pending(allRequired, restored)
        if (pendingRequired.any(timed::contains)) return true
        if (requiresTiming && !TimedEvidence.complete(practiceLesson, revision, attempt.events)) return true
        if (returnsReadings && !OperatingReadingEvidence.complete(practiceLesson, revision, attempt.events)) return true
        return compares &&
            MeterFuseEvidence.from(practiceLesson, revision, restored, attempt.events)?.complete != true
    }

    /**
     * The sources are tried in order: the report JSON, then the highest measurement revision, then
     * the last control-run event; a report that fails to decode falls through to the next source.
     */
    private fun resolveRevision(attempt: StoredAttempt): Long? = attempt.reportJson?.let {
        runCatching { reportReader.decodeFromString<CheckedRevision>(it).circuitRevision }.getOrNull()
    } ?: attempt.measurements.maxOfOrNull { it.circuitRevision } ?: attempt.events
        .lastOrNull { it.startsWith(CONTROL_RUN) }
        ?.removePrefix(CONTROL_RUN)
        ?.toLongOrNull()

    private fun isPassedAndNotRevealed(attempt: StoredAttempt) = attempt.passed && !attempt.solutionRevealed

    /**
     * An attempt for an unknown lesson is never outdated; a passed version-2 attempt of a
     * version-3 lesson is.
     */
    private fun isOutdatedPassed(attempt: StoredAttempt): Boolean = attempt.passed &&
        (
        attempt.id in unverifiedPracticeAttempts ||
            attempt.lessonVersion < (lessonsById[attempt.lessonId]?.version ?: return false)
        )

    /**
     * Only the four listed lessons at version 2 or 3 that require measurement qualify for an
     * upgrade.
     */
    private fun isLegacyMeasurementLesson(lesson: LessonDefinition): Boolean =
        lesson.id in measurementUpgrades &&
            lesson.version in 2..3 &&
            "REQUIRE_MEASUREMENT" in lesson.completionRules

    private companion object {
        val modules = Course.modules.associateBy(CourseModule::id)
        val measurementUpgrades = setOf("M07-04", "M07-05", "M07-06", "M07-07")
    }
}
