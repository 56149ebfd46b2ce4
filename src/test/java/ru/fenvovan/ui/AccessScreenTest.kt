/*
 * Drives AccessScreen with Compose UI tests against a local CommerceServer stub over HTTPS. It
 * covers email-code sign-in, refusal of an empty or malformed email before any request, sign-out
 * and account deletion after a confirmation dialog, and a purchase that reports payment as
 * unavailable. Before each test, the stub's base URL goes into a system property and its SSL
 * socket factory becomes the default, so the Android commerce services reach the stub; both are
 * undone afterwards. The stub's console lines are captured, and the sign-in code is read from
 * them.
 */
package ru.fenvovan.ui

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.fenvovan.android.commerce.createAndroidCommerce
import ru.fenvovan.presentation.CommerceController
import stubs.commerce.CommerceServer
import stubs.commerce.trustingSslContext

@RunWith(RobolectricTestRunner::class)
class AccessScreenTest {
    @get:Rule
    val compose = createComposeRule()
    /**
     * A copy-on-write list lets lines added by the server be read from the test thread without
     * locking.
     */
    private val lines = CopyOnWriteArrayList<String>()
    /**
     * Port 0 lets the system choose a free port, and baseUrl reports the chosen one.
     */
    private val server = CommerceServer(port = 0, console = { lines += it }).start()
    private lateinit var commerce: CommerceController

    @Before
    fun openScreen() {
        // Makes trustingSslContext's socket factory the default for every HttpsURLConnection, so
        // requests to the stub's certificate go through.
        HttpsURLConnection.setDefaultSSLSocketFactory(trustingSslContext().socketFactory)
        // Set before the commerce services are built, so that they point at the stub.
        System.setProperty("ru.fenvovan.commerce.baseUrl", server.baseUrl)
        val services = createAndroidCommerce(Robolectric.buildActivity(ComponentActivity::class.java).create().get())
        commerce = CommerceController(services.client, services.payments)
        compose.setContent { AccessScreen(commerce) {} }
    }

    @After
    fun stopServer() {
        server.stop()
        System.clearProperty("ru.fenvovan.commerce.baseUrl")
    }

    /**
     * Scrolls to the node so off-screen buttons can be clicked, then waits up to 20 seconds,
     * idling the main looper, until the controller is no longer busy.
     */
    private fun tap(text: String) {
        compose.onNodeWithText(text).performScrollTo().performClick()
        compose.waitUntil(20_000) {
            shadowOf(Looper.getMainLooper()).idle()
            !commerce.state.value.busy
        }
    }

    /**
     * Matches only nodes inside a dialog, because the delete confirmation shares its text with the
     * button that opened the dialog.
     */
    private fun tapInDialog(text: String) {
        compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
        compose.waitUntil(20_000) {
            shadowOf(Looper.getMainLooper()).idle()
            !commerce.state.value.busy
        }
    }

    private fun signIn() {
        tap("Войти в аккаунт")
        compose.onNodeWithText("Email").performTextInput("learner@mail.ru")
        tap("Получить код")
        // The code is the text after the last "code " in the server's latest console line.
        compose.onNodeWithText("Код из 6 цифр").performTextInput(lines.last().substringAfterLast("code "))
        tap("Подтвердить")
    }

    /**
     * Matching is by substring unless substring is false.
     */
    private fun shows(text: String, substring: Boolean = true) = compose.onNodeWithText(text, substring).assertExists()

    @Test
    fun emailCodeSignInEndsAtTheEntitlementGate() {
        signIn()

        shows("learner@mail.ru")
        // Sign-in works, but the access check still fails, so the screen stays at the entitlement
        // gate and offers the free lessons.
        shows("Не удалось подтвердить доступ.")
        shows("Бесплатные занятия", substring = false)
        shows("Выйти из аккаунта")
    }

    @Test
    fun emptyOrMalformedEmailIsRefusedBeforeAnyRequest() {
        tap("Войти в аккаунт")
        tap("Получить код")
        shows("Введите email целиком")
        compose.onNodeWithText("Email").performTextInput("learner@mail")
        tap("Получить код")

        shows("Введите email целиком")
        // The console stays empty, so neither attempt produced a code request to the server.
        assertTrue(lines.isEmpty())
    }

    @Test
    fun signOutAfterConfirmation() {
        signIn()
        tap("Выйти из аккаунта")
        // The action takes effect only after the confirmation in the dialog.
        tapInDialog("Выйти")

        shows("Вы вышли.")
        shows("Войти в аккаунт")
    }

    @Test
    fun deleteAccountAfterConfirmation() {
        signIn()
        tap("Удалить аккаунт")
        tapInDialog("Удалить аккаунт")

        shows("Аккаунт удалён.")
        shows("Войти в аккаунт")
    }

    @Test
    fun buyingShowsThatPaymentIsUnavailable() {
        tap("Купить полный доступ · 990 ₽")

        shows("Покупка пока недоступна")
        shows("Бесплатные занятия", substring = false)
        // The refused purchase grants no full access.
        assertFalse(commerce.state.value.fullAccess)
    }
}
