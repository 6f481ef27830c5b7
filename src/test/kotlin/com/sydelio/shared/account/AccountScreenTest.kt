/*
 * Shows AccountScreen for the seeded account against the server from startStandIn. A printer
 * driver records each document's lines, and a coroutine on Dispatchers.Default copies every
 * snackbar message's string resource into a synchronized list. The test checks that both seeded
 * tickets are listed. Saving a changed last name must post account_saved and change both the
 * server row and the cached account. Print must post ticket_printed after the driver received a
 * document headed by the company name.
 */
package com.sydelio.shared.account

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.sydelio.Seed
import com.sydelio.startStandIn
import com.sydelio.testComponent
import com.sydelio.ui.designsystem.resources.Res
import com.sydelio.ui.designsystem.resources.account_saved
import com.sydelio.ui.designsystem.resources.ticket_printed
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.StringResource
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class AccountScreenTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `the account and its tickets show, a saved edit reaches server and cache, and Print posts its outcome`() =
        runComposeUiTest {
            val server = startStandIn()
            val component = testComponent(dir, server.url)
            val messenger = component.snackbarMessenger()
            val printed = mutableListOf<List<String>>()
            component.printerRegistry().register { printed += it.lines }
            // Synchronized because the collecting coroutine appends from a Default thread while
            // the test thread reads.
            val messages = Collections.synchronizedList(mutableListOf<StringResource>())
            val collecting = CoroutineScope(Dispatchers.Default).launch { messenger.messages.collect { messages += it.text } }
            setContent {
                AccountScreen(
                    Seed.accountId, Seed.userId, messenger, component.ticketRepository(), component.accountRepository(),
                    component.printService(), component.pictureLoader(),
                )
            }

            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("No. 1001  paid").fetchSemanticsNodes().isNotEmpty() }
            // Taking the first match tolerates the company name appearing on more than one node,
            // where onNodeWithText would fail.
            onAllNodesWithText("Meyer Metals")[0].assertExists()
            onNodeWithText("No. 1002  open").assertExists()

            onNode(hasSetTextAction() and hasText("Last name")).performTextReplacement("Meyer-Lee")
            onNodeWithText("Save").performScrollTo().performClick()
            // The message is awaited first, so the server and cache checks that follow depend on
            // the save having finished before account_saved was posted.
            waitUntil(timeoutMillis = 5_000) { messages.isNotEmpty() }
            assertEquals(listOf(Res.string.account_saved), messages)
            assertEquals("Meyer-Lee", server.tables.getValue("account").single()["last_name"]?.jsonPrimitive?.content)
            assertEquals("Meyer-Lee", runBlocking { component.cacheDatabase().accountDao.getAccount(Seed.accountId)?.lastName })

            onAllNodesWithText("Print")[0].performClick()
            // Two messages in all: account_saved from the save, then the outcome of printing.
            waitUntil(timeoutMillis = 5_000) { messages.size == 2 }
            assertEquals(Res.string.ticket_printed, messages[1])
            assertEquals("Meyer Metals", printed.single().first())
            collecting.cancel()
            server.stop()
        }
}
