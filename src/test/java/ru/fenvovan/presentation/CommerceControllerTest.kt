/*
 * Checks that CommerceController, built on UnavailableCommerceClient, refuses both a purchase and
 * an email sign-in with a user-facing message. Neither refusal leaves a pending order, account,
 * challenge or full access, and busy is false afterwards so the screen is not left blocked.
 */
package ru.fenvovan.presentation

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommerceControllerTest {
    @Test
    fun purchaseIsRefusedWhilePaymentsAreNotReady() {
        val controller = CommerceController(UnavailableCommerceClient)
        controller.purchase()

        val state = controller.state.value
        assertEquals(
            "Покупка пока недоступна: продавец ещё не завершил настройку условий и оплаты. Бесплатные занятия работают.",
            state.error,
        )
        assertFalse(state.busy)
        assertFalse(state.fullAccess)
        assertNull(state.pendingOrder)
    }

    @Test
    fun emailSignInIsRefusedAndReleasesBusy() {
        val controller = CommerceController(UnavailableCommerceClient)
        // Sign-in is started first so requestCode runs from the email step, which the state still
        // shows after the refusal.
        controller.startSignIn()
        controller.requestCode("learner@mail.ru")

        val state = controller.state.value
        assertEquals("Сервис покупки пока недоступен. Бесплатные занятия работают без входа.", state.message)
        assertEquals(AccountStep.EMAIL, state.authStep)
        assertNull(state.account)
        assertNull(state.challenge)
        assertFalse(state.busy)
        assertFalse(state.fullAccess)
    }
}
