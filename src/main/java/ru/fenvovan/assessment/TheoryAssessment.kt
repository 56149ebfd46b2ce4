/*
 * Builds theory-course assessment sessions, grades them one answer at a time, turns a finished
 * session into an attempt and stores it in a ledger, checking everything against the TheoryCourse
 * catalogue. createSession picks questions for each unit of a stage, preferring the least recently
 * used, and shuffles them with a seeded Random; submit then appends graded answers in questionIds
 * order; complete computes the pass flag; record adds the attempt and clears the active session.
 * createSession, submit and complete each run validateSession, so content version, question
 * ownership, option orders and answer timing are checked at every step. Failures surface as
 * IllegalArgumentException carrying a user-facing message.
 */
package ru.fenvovan.assessment

import kotlin.math.abs
import kotlin.random.Random
import ru.fenvovan.content.TheoryCourse
import ru.fenvovan.content.TheoryQuestion
import ru.fenvovan.domain.TheoryAnswerRecord
import ru.fenvovan.domain.TheoryAttempt
import ru.fenvovan.domain.TheoryLedger
import ru.fenvovan.domain.TheorySession
import ru.fenvovan.domain.TheoryStage

/**
 * Holds no state: each call reads the catalogue and returns new session, attempt or ledger values
 * built with copy.
 */
object TheoryAssessment {
    /**
     * With the same seed, history and catalogue the selection and option orders are reproducible,
     * because every random choice comes from one Random(seed) consumed in a fixed order.
     */
    fun createSession(
        stage: TheoryStage,
        unitId: String?,
        now: Long,
        id: String,
        seed: Int = 0,
        previousAttempts: List<TheoryAttempt> = emptyList()
    ): TheorySession {
        require(id.isNotBlank()) { "Не удалось создать этап обучения" }
        val random = Random(seed)
        // An exam spans every unit; other stages need exactly one unit whose id equals unitId, so
        // a null id, an unknown id or an id shared by two units all throw.
        val units = if (stage == TheoryStage.EXAM) TheoryCourse.units else
            listOf(TheoryCourse.units.singleOrNull { it.id == unitId } ?: throw IllegalArgumentException("Занятие не найдено"))
        // Only attempts whose content version is still known and whose completion time is not
        // after now count towards history; calendarCompletedAt takes precedence over completedAt.
        val history = previousAttempts.filter {
            it.contentVersion in 1..TheoryCourse.VERSION &&
                (it.calendarCompletedAt ?: it.completedAt) <= now
        }
        // Latest completion time per question over the counted attempts.
        val lastUse = mutableMapOf<String, Long>()
        history.forEach { attempt ->
            val time = attempt.calendarCompletedAt ?: attempt.completedAt
            attempt.answers.forEach {
                // Starting from Long.MIN_VALUE keeps the latest time when the same question
                // appears in several attempts.
                lastUse[it.questionId] = maxOf(lastUse[it.questionId] ?: Long.MIN_VALUE, time)
            }
        }
        val selected = units.flatMap { unit ->
            val pool = unit.questions.filter {
                it.stage == stage && it.introducedInVersion <= TheoryCourse.VERSION
            }
            // Every stage needs at least two eligible questions per unit; REVIEW, APPLY and EXAM
            // add stricter counts below.
            require(pool.size >= 2) { "Для этапа нужны два разных задания: ${unit.id}" }
            // The whole pool is validated, not just the picked questions, so one malformed
            // question blocks the session even if it would not be chosen.
            pool.forEach(TheoryAssessment::validateQuestion)
            val questions = when (stage) {
                TheoryStage.CHECK -> randomDistinct(random, lastUse, pool, 2)
                TheoryStage.APPLY -> {
                    val cases = pool.filter { it.competencyCase }
                    require(cases.size >= 4) { "Для самостоятельной работы нужны четыре разных случая: ${unit.id}" }
                    // True when an earlier APPLY attempt for this unit alone holds a correct,
                    // help-free answer to one of its numeric cases; the attempt itself need not
                    // have passed.
                    val perfectCompletedNumeric = history.any { attempt ->
                        attempt.stage == TheoryStage.APPLY &&
                            attempt.unitIds == listOf(unit.id) &&
                            attempt.answers.any {
                                it.correct &&
                                !it.helpUsed &&
                                    cases.any { question -> question.id == it.questionId && question.numeric != null }
                            }
                    }
                    val numeric = cases.filter { it.numeric != null }
                    val text = cases.filter { it.numeric == null }
                    // The focus task teaches the numeric side only until that skill has
                    // been proven without Help. Afterwards both task kinds remain in
                    // the least-recently-used pool.
                    if (perfectCompletedNumeric || numeric.isEmpty() || text.isEmpty()) {
                        randomDistinct(random, lastUse, cases, 2)
                    } else {
                        // For example, with two numeric and three text cases and no such earlier
                        // answer, the session gets one numeric and one text case.
                        randomDistinct(random, lastUse, numeric, 1) +
                            randomDistinct(random, lastUse, text, 1)
                    }
                }
                TheoryStage.REVIEW -> {
                    // Six questions are demanded even though only three are drawn.
                    require(pool.size >= 6) { "Для повторения нужны разные задачи: ${unit.id}" }
                    randomDistinct(random, lastUse, pool, 3)
                }
                TheoryStage.EXAM -> {
                    val cases = pool.filter { it.competencyCase }
                    require(cases.size >= 2) { "Для итоговой проверки нужны разные случаи: ${unit.id}" }
                    // Example: if the drawn case is not safety-critical and the unit has a
                    // safety-critical question left, the second pick is restricted to those;
                    // otherwise it comes from all remaining exam questions.
                    val competenceCase = randomDistinct(random, lastUse, cases, 1).single()
                    val rest = pool.filter { it.id != competenceCase.id }
                    listOf(competenceCase) + randomDistinct(
                        random,
                        lastUse,
                        if (!competenceCase.safetyCritical && rest.any { it.safetyCritical }) rest.filter { it.safetyCritical } else rest,
                        1
                    )
                }
            }
            questions
        }.shuffled(random)
        val session = TheorySession(
            id = id,
            stage = stage,
            unitIds = units.map { it.id },
            questionIds = selected.map { it.id },
            optionOrders = selected.associate { it.id to it.options.map { option -> option.id }.shuffled(random) },
            startedAt = now,
            contentVersion = TheoryCourse.VERSION
        )
        // Running the same checks used on stored sessions guarantees a new session already meets
        // the per-stage count rules.
        validateSession(session)
        return session
    }

    /**
     * Shuffles first, then sorts stably by last use, so unused questions come first and ties keep
     * a random order. Example: lastUse A=100, B and C absent, count 2 gives B and C in random
     * order. A pool smaller than count yields fewer items.
     */
    private fun randomDistinct(
        random: Random,
        lastUse: Map<String, Long>,
        pool: List<TheoryQuestion>,
        count: Int
    ): List<TheoryQuestion> = pool.shuffled(random)
        .sortedBy { lastUse[it.id] ?: Long.MIN_VALUE }
        .take(count)

    fun grade(question: TheoryQuestion, answer: String): Boolean {
        validateQuestion(question)
        question.numeric?.let { numeric ->
            val normalized = answer.filterNot { it.isWhitespace() || it == '\u00A0' || it == '\u202F' }
            // Accepts an optional sign with digits and an optional fraction using a dot or comma,
            // such as "12", "-3," or ",5"; exponents, formulas and units are rejected.
            require(normalized.matches(Regex("[+-]?(?:[0-9]+(?:[.,][0-9]*)?|[.,][0-9]+)"))) {
                "Введите число без формулы и единицы; единица указана рядом с полем"
            }
            // A digit string too long for a double parses to infinity and is rejected here.
            val value = normalized.replace(',', '.').toDoubleOrNull()
                ?.takeIf { it.isFinite() }
                ?: throw IllegalArgumentException("Введите конечное число")
            // The bound is inclusive: expected 9.81 with tolerance 0.05 accepts "9,8", since the
            // difference is 0.01.
            return abs(value - numeric.expected) <= numeric.tolerance
        }
        // Choice answers must be an exact option id; any other text throws instead of counting as
        // wrong.
        require(question.options.any { it.id == answer }) {
            "Выберите один из предложенных ответов"
        }
        return answer == question.correctOptionId
    }

    fun submit(session: TheorySession, answer: String, now: Long, helpUsed: Boolean = false): TheorySession {
        validateSession(session)
        // The next question is the one at index answers.size, so answers always follow questionIds
        // order.
        require(session.answers.size < session.questionIds.size) { "Все ответы уже отправлены" }
        // Submission times may not go backwards relative to the previous answer or to the start.
        require(now >= (session.answers.lastOrNull()?.submittedAt ?: session.startedAt)) {
            "Время ответа раньше начала этапа"
        }
        val question = question(session.questionIds[session.answers.size])
        val record = TheoryAnswerRecord(
            questionId = question.id,
            unitId = unitForQuestion(question.id),
            answer = answer.trim(),
            correct = grade(question, answer.trim()),
            safetyCritical = question.safetyCritical,
            helpUsed = helpUsed || session.helpUsed,
            submittedAt = now
        )
        return session.copy(answers = session.answers + record)
    }

    fun complete(session: TheorySession, now: Long): TheoryAttempt {
        validateSession(session)
        require(session.answers.size == session.questionIds.size) { "Сначала ответьте на все вопросы" }
        require(now >= (session.answers.lastOrNull()?.submittedAt ?: session.startedAt)) {
            "Некорректное время завершения"
        }
        // A session-level help flag marks every answer, including ones submitted before it was
        // set, which makes passed return false.
        val answers = if (session.helpUsed) {
            session.answers.map { it.copy(helpUsed = true) }
        } else session.answers
        return TheoryAttempt(
            id = session.id,
            stage = session.stage,
            unitIds = session.unitIds,
            contentVersion = session.contentVersion,
            startedAt = session.startedAt,
            completedAt = now,
            answers = answers,
            passed = passed(session.stage, answers)
        )
    }

    /**
     * Re-recording an identical attempt only clears a matching active session; the same id with
     * different content is rejected, so stored attempts never change.
     */
    fun record(ledger: TheoryLedger, attempt: TheoryAttempt): TheoryLedger {
        require(ledger.schemaVersion == 1) { "Версия журнала обучения не поддерживается" }
        ledger.attempts.firstOrNull { it.id == attempt.id }?.let { existing ->
            require(existing == attempt) { "Сохранённую попытку нельзя изменить" }
            return ledger.copy(active = ledger.active?.takeUnless { it.id == attempt.id })
        }
        validateAttempt(attempt)
        // An active session must belong to this attempt, follow the same question sequence and
        // match the attempt's leading answers, so answers already submitted cannot be swapped at
        // completion.
        ledger.active?.let { active ->
            require(active.id == attempt.id) {
                "Завершён другой этап обучения"
            }
            validateSession(active)
            val completedFromActiveSession = active.stage == attempt.stage &&
                active.unitIds == attempt.unitIds &&
                active.contentVersion == attempt.contentVersion &&
                active.startedAt == attempt.startedAt &&
                active.questionIds == attempt.answers.map { it.questionId } &&
                attempt.answers.take(active.answers.size) ==
                (if (active.helpUsed) active.answers.map { it.copy(helpUsed = true) } else active.answers)
            require(completedFromActiveSession) {
                "Первый ответ нельзя изменить"
            }
        }
        return ledger.copy(active = null, attempts = ledger.attempts + attempt)
    }

    /**
     * Rebuilds a session from the answers with catalogue option orders and allows older content
     * versions, so past attempts stay verifiable after the course version moves on.
     */
    fun validateAttempt(attempt: TheoryAttempt) {
        validateSession(
            TheorySession(
                id = attempt.id,
                stage = attempt.stage,
                unitIds = attempt.unitIds,
                questionIds = attempt.answers.map { it.questionId },
                optionOrders = attempt.answers.associate {
                    it.questionId to question(it.questionId).options.map { option -> option.id }
                },
                startedAt = attempt.startedAt,
                contentVersion = attempt.contentVersion,
                answers = attempt.answers
            ),
            allowHistorical = true
        )
        require(attempt.completedAt >= (attempt.answers.lastOrNull()?.submittedAt ?: attempt.startedAt)) {
            "Некорректное время попытки"
        }
        // The stored pass flag must equal a fresh computation from the answers.
        require(attempt.passed == passed(attempt.stage, attempt.answers)) {
            "Результат не соответствует первым ответам"
        }
    }

    /**
     * Example for an exam: 11 of 12 correct gives 1100 >= 1020 and passes if no safety-critical
     * answer is wrong; 10 of 12 gives 1000 < 1020 and fails. Integer arithmetic avoids rounding.
     */
    private fun passed(stage: TheoryStage, answers: List<TheoryAnswerRecord>): Boolean = when {
        answers.isEmpty() -> false
        answers.any { it.helpUsed } -> false
        stage == TheoryStage.EXAM ->
            answers.count { it.correct } * 100 >= answers.size * 85 && answers.none { it.safetyCritical && !it.correct }
        else -> answers.all { it.correct }
    }

    private fun validateSession(session: TheorySession, allowHistorical: Boolean = false) {
        require(
            if (allowHistorical) {
                // Historical attempts may use any known version; live sessions must match the
                // current one.
                session.contentVersion in 1..TheoryCourse.VERSION
            } else {
                session.contentVersion == TheoryCourse.VERSION
            }
        ) {
            "Программа обновилась. Начните этап заново; прошлые попытки сохранены."
        }
        require(
            session.id.isNotBlank() &&
                session.questionIds.distinct().size == session.questionIds.size
        ) {
            "Повреждён этап обучения"
        }
        require(session.unitIds.distinct().size == session.unitIds.size) {
            "Повторяются занятия этапа"
        }
        val units = session.unitIds.map { unitId ->
            TheoryCourse.units.singleOrNull { it.id == unitId } ?: throw IllegalArgumentException("Занятие не найдено")
        }
        val questions = session.questionIds.map(TheoryAssessment::question)
        require(questions.all {
            it.stage == session.stage && unitForQuestion(it.id) in session.unitIds
        }) { "Вопрос не относится к этапу" }
        require(questions.all { it.introducedInVersion <= session.contentVersion }) {
            "Вопрос не относится к версии программы"
        }
        // An exam must cover exactly the set of all units.
        if (session.stage == TheoryStage.EXAM) {
            require(session.unitIds.toSet() == TheoryCourse.units.map { it.id }.toSet()) {
                "Экзамен должен охватывать всю программу"
            }
            units.forEach { unit ->
                val selectedForUnit = questions.filter { unitForQuestion(it.id) == unit.id }
                val examQuestions = unit.questions.filter {
                    it.stage == TheoryStage.EXAM &&
                        it.introducedInVersion <= session.contentVersion
                }
                // Example for v1: a unit with one safety question S passes with S alone or with S
                // plus one non-safety question, and fails without S.
                if (session.contentVersion == 1) {
                    // Historical exams from v1 remain recognisable. A safety case
                    // introduced later is not required by that old version.
                    val safety = examQuestions.filter { it.safetyCritical }
                    val compatible = selectedForUnit.isNotEmpty() &&
                        selectedForUnit.map { it.id }.containsAll(safety.map { it.id }) &&
                        selectedForUnit.count { !it.safetyCritical } <= 1 &&
                        selectedForUnit.size <= safety.size + 1
                    require(compatible) { "Неполный экзамен: ${unit.id}" }
                } else {
                    // The current v2 exam has a competence case and includes a
                    // safety case when the unit has one.
                    require(
                        selectedForUnit.size == 2 &&
                            selectedForUnit.any { it.competencyCase } &&
                            (examQuestions.none { it.safetyCritical } || selectedForUnit.any { it.safetyCritical })
                    ) { "Не проверен самостоятельный случай или безопасность: ${unit.id}" }
                }
            }
        } else {
            // From version 2 onward REVIEW needs three questions; every other non-exam stage needs
            // two from a single unit.
            val expected = if (session.contentVersion >= 2 && session.stage == TheoryStage.REVIEW) 3 else 2
            require(units.size == 1 && questions.size == expected) {
                "Неполный набор заданий одного занятия"
            }
            // From version 2 onward every APPLY question must be a competency case.
            require(
                session.contentVersion < 2 ||
                    session.stage != TheoryStage.APPLY ||
                    questions.all { it.competencyCase }
            ) {
                "Самостоятельная работа требует решения новых случаев"
            }
        }
        require(session.optionOrders.keys == session.questionIds.toSet()) {
            "Не сохранён порядок вариантов"
        }
        questions.forEach { question ->
            validateQuestion(question)
            val order = session.optionOrders.getValue(question.id)
            // Each stored order must be a permutation of the question's current option ids; a
            // catalogue change to options invalidates the session.
            require(order.size == question.options.size && order.toSet() == question.options.map { it.id }.toSet()) {
                "Варианты ответа изменились"
            }
        }
        require(session.answers.size <= questions.size) { "Лишние ответы в этапе" }
        var previousAnswerTime = session.startedAt
        // Answers are replayed in question order and regraded, so a stored correct flag that
        // disagrees with current grading, a malformed answer or a time earlier than the previous
        // one throws.
        session.answers.forEachIndexed { index, answer ->
            val question = questions[index]
            require(
                answer.questionId == question.id &&
                    answer.unitId == unitForQuestion(question.id) &&
                    answer.correct == grade(question, answer.answer) &&
                    answer.safetyCritical == question.safetyCritical &&
                    answer.submittedAt >= previousAnswerTime
            ) { "Сохранённый ответ не соответствует заданию" }
            previousAnswerTime = answer.submittedAt
        }
    }

    /**
     * Any exception from the catalogue lookup, and a null result, become the same restart message.
     */
    private fun question(id: String): TheoryQuestion = runCatching { TheoryCourse.question(id) }
        .getOrNull() ?: throw IllegalArgumentException("Вопрос не найден. Начните этап заново.")

    private fun unitForQuestion(id: String): String = TheoryCourse.owner(id).id

    /**
     * A numeric question must have a finite expected value, a finite non-negative tolerance, a
     * non-blank unit and no options; a choice question needs distinct non-blank option ids that
     * include correctOptionId.
     */
    private fun validateQuestion(question: TheoryQuestion) {
        require(question.id.isNotBlank()) { "Вопрос без идентификатора" }
        require(question.introducedInVersion in 1..TheoryCourse.VERSION) {
            "Неизвестная версия вопроса"
        }
        question.numeric?.let { numeric ->
            require(numeric.expected.isFinite() && numeric.tolerance.isFinite() && numeric.tolerance >= 0.0 && numeric.unit.isNotBlank() && question.options.isEmpty()) {
                "Неполное числовое задание"
            }
            return
        }
        require(
            question.options.isNotEmpty() &&
                question.options.map { it.id }.distinct().size == question.options.size &&
                question.options.all { it.id.isNotBlank() } &&
                question.options.any { it.id == question.correctOptionId }
        ) { "Неполные варианты ответа" }
    }
}
