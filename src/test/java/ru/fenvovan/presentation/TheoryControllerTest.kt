/*
 * Runs a theory check end to end through TheoryController on the app's storage. It starts a CHECK
 * session for the first unit, submits each question's correct answer and finishes. The attempt
 * must pass, and the stored ledger must hold only that attempt with no active session. The
 * controller works asynchronously on the main looper, so each action is followed by await.
 */
package ru.fenvovan.presentation

import android.os.Looper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.fenvovan.content.TheoryCourse
import ru.fenvovan.data.createPlatformRepository
import ru.fenvovan.data.initializePlatformStorage
import ru.fenvovan.domain.TheoryStage

@RunWith(RobolectricTestRunner::class)
class TheoryControllerTest {
    /**
     * Polls up to 1,000 times with a 10 ms sleep, about ten seconds in all, running queued
     * main-looper tasks before each check, and fails with the last state if the condition never
     * holds.
     */
    private fun TheoryController.await(done: (TheoryState) -> Boolean) {
        repeat(1_000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done(state.value)) return
            Thread.sleep(10)
        }
        fail("Timed out in ${state.value}")
    }

    @Test
    fun checkIsStartedAnsweredAndFinished() {
        // Built as MainActivity builds it, on the app's own database.
        initializePlatformStorage(RuntimeEnvironment.getApplication())
        val repository = createPlatformRepository()
        val controller = TheoryController(repository)
        // Waits until the initial load ends before starting a session.
        controller.await { !it.loading }
        controller.start(TheoryStage.CHECK, TheoryCourse.units.first().id)
        // Waits until the session exists and its save has ended, so its question ids are final.
        controller.await { it.ledger.active != null && !it.saving }
        val session = requireNotNull(controller.state.value.ledger.active)
        session.questionIds.forEach { id ->
            val question = TheoryCourse.question(id)
            // Numeric answers pass through BigDecimal.toPlainString to avoid exponent notation;
            // for example 1.0E7 is submitted as 10000000.
            controller.submit(question.numeric?.expected?.toBigDecimal()?.toPlainString() ?: question.correctOptionId, id)
            controller.await { !it.saving }
        }
        controller.finish()
        // Waits for the finished attempt and for its save to end before reading storage directly.
        controller.await { it.attempt != null && !it.saving }

        val attempt = requireNotNull(controller.state.value.attempt)
        assertTrue(attempt.passed)
        assertEquals(TheoryStage.CHECK, attempt.stage)
        val stored = runBlocking { repository.loadTheoryWithRecovery() }.ledger
        assertEquals(listOf(attempt), stored.attempts)
        assertNull(stored.active)
        assertNull(controller.state.value.error)
        repository.close()
    }
}
