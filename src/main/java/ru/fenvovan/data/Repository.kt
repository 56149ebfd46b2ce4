package ru.fenvovan.data

/**
 * Evidence-based skill level for a module: clean passes (no hints, no revealed solution)
 * in at least two lessons, one of them a transfer task, count as independent.
 */
fun skillLevel(moduleId: String, attempts: List<StoredAttempt>): SkillLevel {
    val passed = attempts.filter { it.moduleId == moduleId && it.passed }
    // No passes for the module, including an empty list, means INTRODUCING.
    if (passed.isEmpty()) return SkillLevel.INTRODUCING
    val clean = passed.filter { it.hintsUsed == 0 && !it.solutionRevealed }
    // Repeat clean passes within one lesson count only once.
    val distinctLessons = clean.map { it.lessonId }.distinct().size
    // The transfer pass must itself be clean.
    if (distinctLessons >= 2 && clean.any { it.transfer }) return SkillLevel.INDEPENDENT
    return SkillLevel.WITH_HELP
}
