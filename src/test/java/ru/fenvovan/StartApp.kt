package ru.fenvovan

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import javax.net.ssl.HttpsURLConnection
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.fenvovan.android.MainActivity
import stubs.commerce.CommerceServer
import stubs.commerce.trustingSslContext

/**
 * Starts the app: MainActivity under Robolectric, with the commerce stand-in serving on this machine,
 * and prints the texts of its first screen. Not a test (the name keeps it out of `mvn -B test`); run
 * it with `mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val server = CommerceServer(port = 0).start()
        HttpsURLConnection.setDefaultSSLSocketFactory(trustingSslContext().socketFactory)
        System.setProperty("ru.fenvovan.commerce.baseUrl", server.baseUrl)
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.waitForIdle()
                compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                    .fetchSemanticsNodes()
                    .flatMap { it.config[SemanticsProperties.Text] }
                    .forEach { println(it) }
            }
        } finally {
            server.stop()
        }
    }
}
