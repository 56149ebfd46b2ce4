package ru.fenvovan.presentation

import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.fenvovan.content.TheoryCourse
import ru.fenvovan.data.OpenedTheory
import ru.fenvovan.data.ProjectRepository
import ru.fenvovan.domain.TheoryLedger
import ru.fenvovan.domain.TheoryStage

private val noProjects = Proxy.newProxyInstance(
    ProjectRepository::class.java.classLoader, arrayOf(ProjectRepository::class.java),
) { _, method, _ -> throw UnsupportedOperationException(method.name) } as ProjectRepository

@RunWith(RobolectricTestRunner::class)
class TheoryControllerTest {
    // Keeps the theory ledger in memory; TheoryController calls no other repository member.
    private class LedgerRepository : ProjectRepository by noProjects {
        var ledger = TheoryLedger()
        override suspend fun loadTheoryWithRecovery() = OpenedTheory(ledger)
        override suspend fun saveTheory(ledger: TheoryLedger) { this.ledger = ledger }
    }

    @Test
    fun checkIsStartedAnsweredAndFinished() {
        val repository = LedgerRepository()
        val controller = TheoryController(repository)
        controller.start(TheoryStage.CHECK, TheoryCourse.units.first().id)
        val session = requireNotNull(controller.state.value.ledger.active)
        session.questionIds.forEach { id ->
            val question = TheoryCourse.question(id)
            controller.submit(question.numeric?.expected?.toBigDecimal()?.toPlainString() ?: question.correctOptionId, id)
        }
        controller.finish()

        val attempt = requireNotNull(controller.state.value.attempt)
        assertTrue(attempt.passed)
        assertEquals(TheoryStage.CHECK, attempt.stage)
        assertEquals(listOf(attempt), repository.ledger.attempts)
        assertNull(repository.ledger.active)
        assertNull(controller.state.value.error)
    }
}
