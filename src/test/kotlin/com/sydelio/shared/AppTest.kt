/*
 * Runs the whole App composable against the server from startStandIn. A wrong password shows the
 * server's invalid_credentials error, the right one shows the injected account content, and a
 * posted snackbar message appears as text. The test clock is then moved past IDLE_SIGN_OUT twice.
 * In Personal mode the account stays; in Shared mode the sign-in form returns.
 */
package com.sydelio.shared

import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.sydelio.Seed
import com.sydelio.core.preference.DeviceMode
import com.sydelio.startStandIn
import com.sydelio.testComponent
import com.sydelio.ui.common.util.SnackbarMessage
import com.sydelio.ui.common.util.SnackbarMessageDuration
import com.sydelio.ui.designsystem.resources.Res
import com.sydelio.ui.designsystem.resources.notification_received
import java.io.File
import kotlin.time.Duration.Companion.seconds
import kotlin.test.Test
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class AppTest {
    @TempDir
    lateinit var dir: File

    /**
     * Polls for up to ten seconds for any node holding the text, since sign-in and the snackbar
     * complete asynchronously.
     */
    private fun ComposeUiTest.waitForText(text: String, substring: Boolean = false) =
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun `the sign-in form while signed out, the content when signed in, and idle sign-out on a Shared device only`() =
        runComposeUiTest {
            val server = startStandIn()
            val component = testComponent(dir, server.url)
            // Kept in Compose state, so changing it later recomposes App with the new mode without
            // another setContent.
            var deviceMode by mutableStateOf(DeviceMode.Personal)
            setContent { App(component, deviceMode) { _, accountId -> Text("Account $accountId") } }

            onNode(hasSetTextAction() and hasText("E-mail")).performTextInput(Seed.EMAIL)
            onNode(hasSetTextAction() and hasText("Password")).performTextInput("not-the-password")
            onNodeWithText("Sign in").performClick()
            waitForText("invalid_credentials", substring = true)
            onNode(hasSetTextAction() and hasText("Password")).performTextReplacement(Seed.PASSWORD)
            onNodeWithText("Sign in").performClick()
            waitForText("Account ${Seed.accountId}")

            component.snackbarMessenger().post(SnackbarMessage(Res.string.notification_received, SnackbarMessageDuration.Short))
            waitForText("Notification received")

            // Advancing one second beyond IDLE_SIGN_OUT puts the idle time just past its limit.
            mainClock.advanceTimeBy((IDLE_SIGN_OUT + 1.seconds).inWholeMilliseconds)
            Thread.sleep(500) // a sign-out, were there one, would be under way on the server by now
            waitForIdle()
            // The account content still showing proves that Personal mode did not sign out on
            // idle.
            onNodeWithText("Account ${Seed.accountId}").assertExists()
            deviceMode = DeviceMode.Shared
            // Lets the mode change recompose before the clock moves, so the second advance counts
            // against Shared mode.
            waitForIdle()
            mainClock.advanceTimeBy((IDLE_SIGN_OUT + 1.seconds).inWholeMilliseconds)
            waitForText("Sign in")
            server.stop()
        }
}
