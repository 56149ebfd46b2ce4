/*
 * Converts the theory ledger to and from JSON and guards every save. Encoding and decoding both
 * run validate, so a ledger that breaks these rules is neither written nor returned. open reads a
 * stored row and falls back to its backup payload when the main payload fails. prepareWrite then
 * encodes the new ledger, reopens the previous row and checks with validateUpdate that saved
 * attempts stay fixed and the active stage only grows, before choosing which payload to keep as
 * backup.
 */
package ru.fenvovan.data

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import ru.fenvovan.domain.TheoryAnswerRecord
import ru.fenvovan.domain.TheoryLedger

object TheoryStorage {

    fun encode(ledger: TheoryLedger): String {
        validate(ledger)
        return storageJson.encodeToString(ledger)
    }

    fun decode(payload: String): TheoryLedger =
        storageJson.decodeFromString<TheoryLedger>(payload).also(::validate)

    /**
     * A missing row gives an empty ledger and does not count as a recovery.
     */
    fun open(row: TheoryEntity?): OpenedTheory {
        if (row == null) {
            return OpenedTheory(ledger = TheoryLedger(), recoveredFromBackup = false)
        }
        return try {
            OpenedTheory(ledger = decode(row.payload), recoveredFromBackup = false)
        } catch (primaryCause: Exception) {
            // Any exception from the primary decode triggers the fallback, including a failed
            // require in validate. With no backup the original error is rethrown; a backup that
            // also fails throws its own error.
            val backup = row.backupPayload ?: throw primaryCause
            OpenedTheory(ledger = decode(backup), recoveredFromBackup = true)
        }
    }

    fun prepareWrite(previous: TheoryEntity?, next: TheoryLedger): TheoryWrite {
        // Encoding first makes an invalid next ledger fail before the previous row is read.
        val payload = encode(next)
        // If neither payload of the previous row can be read, open throws and the write is
        // aborted.
        val prepared = previous?.let(::open)
        prepared?.let { validateUpdate(it.ledger, next) }
        val recovered = prepared?.recoveredFromBackup == true
        // After a recovery, the readable backup is kept as backup and the damaged payload is
        // returned separately. Otherwise the previous payload becomes the backup, and a first
        // write uses the new payload as its own backup. requireNotNull holds because recovered is
        // only true when a backup exists.
        return TheoryWrite(
            entity = TheoryEntity(
                payload = payload,
                backupPayload = if (recovered) requireNotNull(previous!!.backupPayload) else previous?.payload ?: payload
            ),
            damagedOriginal = previous?.payload.takeIf { recovered }
        )
    }

    private fun validate(ledger: TheoryLedger) {
        require(ledger.schemaVersion == 1) {
            "Версия журнала обучения не поддерживается"
        }
        // Attempt ids must be unique across the ledger.
        require(ledger.attempts.map { it.id }.distinct().size == ledger.attempts.size) {
            "Повторяются попытки обучения"
        }
        val active = ledger.active
        // Answers must follow the question order as a prefix. For example, with questions [q1, q2,
        // q3], answers for [q1, q2] pass but [q2] fails. The active id must also not already
        // belong to a completed attempt.
        val activeConsistent = active == null || (
            active.id.isNotBlank() &&
                active.contentVersion > 0 &&
                active.unitIds.isNotEmpty() &&
                active.unitIds.distinct().size == active.unitIds.size &&
                active.questionIds.isNotEmpty() &&
                active.questionIds.distinct().size == active.questionIds.size &&
                active.optionOrders.keys == active.questionIds.toSet() &&
                active.optionOrders.values.all { it.distinct().size == it.size } &&
                active.answers.map { it.questionId } == active.questionIds.take(active.answers.size) &&
                active.answers.size <= active.questionIds.size &&
                ledger.attempts.none { it.id == active.id }
            )
        require(activeConsistent) { "Повреждён сохранённый этап обучения" }
        if (active != null) {
            validateAnswers(active.answers, active.unitIds, active.startedAt)
        }
        for (attempt in ledger.attempts) {
            require(
                attempt.id.isNotBlank() &&
                    attempt.contentVersion > 0 &&
                    attempt.unitIds.isNotEmpty() &&
                    attempt.unitIds.distinct().size == attempt.unitIds.size &&
                    attempt.answers.isNotEmpty() &&
                    attempt.answers.map { it.questionId }.distinct().size == attempt.answers.size &&
                    attempt.completedAt >= (attempt.answers.lastOrNull()?.submittedAt ?: attempt.startedAt)
            ) { "Повреждена сохранённая попытка обучения" }
            validateAnswers(attempt.answers, attempt.unitIds, attempt.startedAt)
        }
    }

    // Answers must be filled in, belong to the given units and be submitted in chronological order.
    private fun validateAnswers(
        answers: List<TheoryAnswerRecord>,
        unitIds: List<String>,
        startedAt: Long
    ) {
        // Starting from startedAt rejects an answer stamped before the stage began. Equal
        // timestamps pass.
        var previous = startedAt
        for (answer in answers) {
            require(
                answer.questionId.isNotBlank() &&
                    answer.unitId in unitIds &&
                    answer.answer.isNotBlank() &&
                    answer.submittedAt >= previous
            ) { "Повреждён первый ответ" }
            previous = answer.submittedAt
        }
    }

    internal fun validateUpdate(previous: TheoryLedger, next: TheoryLedger) {
        // Each saved attempt must appear exactly once in next and be equal. Attempts can be added
        // but not edited, duplicated or removed.
        require(previous.attempts.all { old -> next.attempts.filter { it.id == old.id }.singleOrNull() == old }) {
            "Сохранённую попытку нельзя изменить или удалить"
        }
        val active = previous.active ?: return
        val nextActive = next.active
        // A continuing stage keeps all its fixed fields and may only append answers. helpUsed may
        // switch on but never off.
        if (nextActive != null) {
            require(nextActive.id == active.id &&
                nextActive.stage == active.stage &&
                nextActive.unitIds == active.unitIds &&
                nextActive.questionIds == active.questionIds &&
                nextActive.optionOrders == active.optionOrders &&
                nextActive.startedAt == active.startedAt &&
                nextActive.contentVersion == active.contentVersion &&
                nextActive.answers.take(active.answers.size) == active.answers &&
                (!active.helpUsed || nextActive.helpUsed)
            ) { "Первый ответ нельзя изменить" }
            return
        }
        // If no attempt carries the active id, nothing further is checked.
        val attempt = next.attempts.firstOrNull { it.id == active.id } ?: return
        // After help, answers are compared as though each had helpUsed = true. An answer saved
        // with false must therefore appear in the attempt with true.
        val evaluated = if (active.helpUsed) active.answers.map { it.copy(helpUsed = true) } else active.answers
        // The attempt must answer every stage question in order and begin with the stage's
        // answers.
        require(attempt.stage == active.stage &&
            attempt.unitIds == active.unitIds &&
            attempt.contentVersion == active.contentVersion &&
            attempt.startedAt == active.startedAt &&
            attempt.answers.map { it.questionId } == active.questionIds &&
            attempt.answers.take(evaluated.size) == evaluated
        ) { "Завершённая попытка не соответствует первому ответу" }
    }
}
