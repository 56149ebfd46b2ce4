/*
 * Drives CommerceController against a local CommerceServer over HTTPS. Each test builds
 * AndroidCommerceServices on a bare activity, runs sign-in, sign-out, deletion, access refresh,
 * purchase or an OAuth return, and asserts on the controller's state. The server's console lines
 * are collected so that tests can read the emailed code and the return link from the newest line.
 * `settle` pumps the main looper between actions until the controller is no longer busy.
 */
package ru.fenvovan.android.commerce

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.fenvovan.android.MainActivity
import ru.fenvovan.presentation.CommerceController
import ru.fenvovan.presentation.CommerceFailure
import stubs.commerce.CommerceServer
import stubs.commerce.trustingSslContext

/**
 * The message expected whenever a signed-in account has no confirmed paid access. The sign-in,
 * refresh and OAuth tests all check for it.
 */
private const val GATE = "Не удалось подтвердить доступ. Повторите проверку при подключении к интернету."

@RunWith(RobolectricTestRunner::class)
class CommerceFlowTest {
    /**
     * Receives every console line the server prints. `requestEmailCode` and the OAuth test read
     * only the newest one.
     */
    private val lines = CopyOnWriteArrayList<String>()
    /**
     * Port 0 takes a free port. JUnit builds a new instance per test, so each test gets its own
     * started server.
     */
    private val server = CommerceServer(port = 0, console = { lines += it }).start()
    private lateinit var services: AndroidCommerceServices
    private lateinit var commerce: CommerceController

    @Before
    fun startApp() {
        // Both the socket factory and the base URL are set before the services are built on the
        // next line.
        HttpsURLConnection.setDefaultSSLSocketFactory(trustingSslContext().socketFactory)
        System.setProperty("ru.fenvovan.commerce.baseUrl", server.baseUrl)
        // Built on a plain ComponentActivity, so MainActivity does not start for these flows.
        services = createAndroidCommerce(Robolectric.buildActivity(ComponentActivity::class.java).create().get())
        commerce = CommerceController(services.client, services.payments)
    }

    @After
    fun stopServer() {
        server.stop()
        // Clearing the property keeps this server's address from leaking into later tests.
        System.clearProperty("ru.fenvovan.commerce.baseUrl")
    }

    /**
     * Sleeps 20 ms and drains the main looper at least once. It repeats while the controller is
     * busy, for up to 20 s. A timeout does not fail here; the assertions that follow do.
     */
    private fun settle(controller: CommerceController = commerce) {
        val deadline = System.currentTimeMillis() + 20_000
        do {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        } while (controller.state.value.busy && System.currentTimeMillis() < deadline)
    }

    private fun requestEmailCode(): String {
        commerce.startSignIn()
        settle()
        commerce.requestCode("learner@mail.ru")
        settle()
        // The code is the text after the last "code " on the newest line, so the code request must
        // be the last thing the server printed.
        return lines.last().substringAfterLast("code ")
    }

    private fun signIn() {
        commerce.submitCode(requestEmailCode())
        settle()
    }

    /**
     * Starts MainActivity with a VIEW intent carrying the link, then takes the CommerceController
     * from that activity's ViewModelProvider and settles it.
     */
    private fun openReturnLink(link: String): CommerceController {
        val app = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()
        return ViewModelProvider(app)[CommerceController::class.java].also { settle(it) }
    }

    @Test
    fun emailSignInIsVerifiedByTheServerAndStopsAtTheEntitlementGate() {
        signIn()

        val state = commerce.state.value
        assertEquals("learner@mail.ru", state.account?.email)
        assertEquals(GATE, state.message)
        assertFalse(state.fullAccess)
        assertFalse(commerce.hasCurrentAccess())
    }

    @Test
    fun wrongCodeIsRefusedWithTheServersError() {
        val code = requestEmailCode()
        // Picks a code that is sure to differ from the one the server sent.
        commerce.submitCode(if (code == "000000") "111111" else "000000")
        settle()

        assertEquals("Неверный код. Проверьте и введите ещё раз.", commerce.state.value.message)
        assertNull(commerce.state.value.account)
    }

    @Test
    fun signOutForgetsTheSessionOnTheDevice() {
        signIn()
        assertNotNull(services.client.readSession())
        commerce.signOut()
        settle()

        assertNull(commerce.state.value.account)
        assertNull(services.client.readSession())
        assertEquals("Вы вышли. Связь оплаченного доступа с аккаунтом сохранена. Учебный прогресс остался на устройстве.", commerce.state.value.message)
    }

    @Test
    fun accountDeletionIsConfirmedByTheServer() {
        signIn()
        commerce.deleteAccount()
        settle()

        val state = commerce.state.value
        assertEquals("Аккаунт удалён. Покупку через него больше нельзя восстановить. Учебный прогресс и схемы остались на устройстве.", state.message)
        assertNull(state.error)
        assertNull(state.account)
        assertNull(services.client.readSession())
    }

    @Test
    fun refreshingAccessReportsNoPaidAccess() {
        signIn()
        commerce.dismissMessage()
        commerce.refreshAccess()
        settle()

        assertEquals(GATE, commerce.state.value.message)
        assertFalse(commerce.state.value.fullAccess)
    }

    @Test
    fun purchaseStopsAtThePaymentGates() {
        // No `settle` follows, since the expected error is already in state when `purchase`
        // returns.
        commerce.purchase()

        assertEquals(
            "Покупка пока недоступна: продавец ещё не завершил настройку условий и оплаты. Бесплатные занятия работают.",
            commerce.state.value.error,
        )
        // Calls the payments layer directly, outside the controller, expecting a CommerceFailure
        // with code not_configured.
        val failure = runCatching { runBlocking { services.payments.tokenize("990.00", "RUB") } }.exceptionOrNull()
        assertEquals("not_configured", (failure as CommerceFailure).code)
    }

    @Test
    fun oauthReturnCompletesTheExchangeAtTheServer() {
        var opened = ""
        // The callback records the URL the controller asks to open.
        commerce.startOAuth("vk") { opened = it }
        settle()
        assertEquals("https://id.vk.ru/authorize", opened)

        // The return link is the text after "return link " on the newest console line.
        val returned = openReturnLink(lines.last().substringAfter("return link "))

        assertNotNull(returned.state.value.account)
        assertEquals(GATE, returned.state.value.message)
    }

    @Test
    fun deniedOAuthReturnFails() {
        // A return link whose auth parameter is "denied" must end with an error and no account.
        val returned = openReturnLink("https://app.example/account/android/callback?auth=denied")

        assertEquals("Вход через сервис не завершён. Попробуйте ещё раз или выберите другой способ.", returned.state.value.error)
        assertNull(returned.state.value.account)
    }
}
