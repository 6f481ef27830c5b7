/*
 * Shows the signed-in account as an editable form beside the account's ticket list, where each
 * ticket has a signature thumbnail and a Print button. Both columns are driven by flows from the
 * repositories. On entry the screen asks once for the account to be loaded and the tickets
 * refreshed, and the flows carry any new data in. Saving and printing run in the screen's
 * coroutine scope, and each posts a short snackbar message saying whether it worked.
 */
package com.sydelio.shared.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import coil3.compose.LocalPlatformContext
import coil3.request.ImageRequest
import com.sydelio.core.model.Account
import com.sydelio.core.model.ApiResult
import com.sydelio.core.model.Ticket
import com.sydelio.core.model.fullName
import com.sydelio.core.model.number
import com.sydelio.data.repository.picture.OfflinePictureRepository
import com.sydelio.data.repository.ticket.TicketRepository
import com.sydelio.domain.AccountStore
import com.sydelio.hardware.print.PrintService
import com.sydelio.shared.image.AccountPicture
import com.sydelio.shared.image.PictureFetcherFactory
import com.sydelio.ui.common.util.SnackbarMessage
import com.sydelio.ui.common.util.SnackbarMessageDuration
import com.sydelio.ui.common.util.SnackbarMessenger
import com.sydelio.ui.designsystem.resources.Res
import com.sydelio.ui.designsystem.resources.account_save_failed
import com.sydelio.ui.designsystem.resources.account_saved
import com.sydelio.ui.designsystem.resources.ticket_print_failed
import com.sydelio.ui.designsystem.resources.ticket_printed
import kotlin.uuid.Uuid
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.jetbrains.compose.resources.StringResource

/**
 * The signed-in user's account, editable, beside the account's tickets, each with Print. Outcomes
 * of saving and printing are posted to [messenger].
 */
@Composable
fun AccountScreen(
    accountId: Uuid,
    userId: Uuid,
    messenger: SnackbarMessenger,
    ticketRepository: TicketRepository,
    accountRepository: AccountStore,
    printService: PrintService,
    pictureLoader: OfflinePictureRepository,
) {
    // Remembered per account, so recomposition does not create a new flow. The value is null until
    // the first emission, which leaves the form column empty.
    val account by remember(accountId) { accountRepository.observeAccount(accountId) }.collectAsState(null)
    // Starts as an empty list, so the ticket column shows only its title until the first emission.
    val tickets by remember(accountId) { ticketRepository.observeTickets(accountId) }.collectAsState(emptyList())
    val scope = rememberCoroutineScope()
    // Keyed on the account, so it runs again for another account. The results are not used here:
    // what they load reaches the screen through the observed flows, and a failure leaves the
    // cached data in view.
    LaunchedEffect(accountId) {
        // Cache-first: the server is asked only when no account is cached.
        accountRepository.getAccount(accountId)
        ticketRepository.refresh(accountId)
    }
    // Any result other than success posts the failure text; both messages use the short duration.
    fun post(result: ApiResult<Unit>, success: StringResource, failure: StringResource) = messenger.post(
        SnackbarMessage(if (result is ApiResult.OutcomeSuccess) success else failure, SnackbarMessageDuration.Short),
    )

    // Two columns that share the width equally.
    Row(Modifier.fillMaxSize().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        // The form column scrolls because the form has many fields.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            account?.let { saved ->
                AccountForm(saved) { edited ->
                    scope.launch {
                        // with(edited) lets the account's fields be passed by position, in the
                        // order of updateAccount's parameters. userId goes in as uuid and
                        // accountId as id; both are Uuid, so a swap would still compile.
                        val result = with(edited) {
                            accountRepository.updateAccount(
                                userId, accountId, firstName, lastName, email, address, balance, taxNumber,
                                companyName, phone, discount, marketingOptIn, notificationsEnabled,
                            )
                        }
                        post(result, Res.string.account_saved, Res.string.account_save_failed)
                    }
                }
            }
        }
        Column(Modifier.weight(1f)) {
            Text("Tickets", style = MaterialTheme.typography.titleLarge)
            // Remembered per pictureLoader, so every row and recomposition gives Coil the same
            // factory.
            val fetcherFactory = remember(pictureLoader) { PictureFetcherFactory(pictureLoader) }
            LazyColumn {
                // Keying by ticket id keeps a row's state when the list changes order; LazyColumn
                // requires these keys to be unique.
                items(tickets, key = { it.id }) { ticket ->
                    TicketRow(accountId, ticket, fetcherFactory, printEnabled = account != null) {
                        scope.launch {
                            // account is read when the button is pressed, so the latest saved
                            // account is printed. If it is null at that moment, the coroutine ends
                            // without printing or posting a message.
                            val result = printService.print(ticket, account ?: return@launch)
                            post(result, Res.string.ticket_printed, Res.string.ticket_print_failed)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun AccountForm(saved: Account, onSave: (Account) -> Unit) {
    // Keyed on saved: each new value from the account flow, such as the one after a successful
    // save, replaces the draft and drops any unsaved edits. A value equal to the previous one
    // keeps the draft, because the key is compared with equals.
    var draft by remember(saved) { mutableStateOf(saved) }
    // Each field's callback copies from this snapshot. Every edit recomposes, so the next edit
    // starts from the updated draft.
    val d = draft
    Text(d.companyName, style = MaterialTheme.typography.headlineSmall)
    // The balance is shown but not editable; it goes back to updateAccount as loaded.
    Text("Balance: ${d.balance}")
    AccountField("First name", d.firstName) { draft = d.copy(firstName = it) }
    AccountField("Last name", d.lastName) { draft = d.copy(lastName = it) }
    AccountField("E-mail", d.email) { draft = d.copy(email = it) }
    AccountField("Company", d.companyName) { draft = d.copy(companyName = it) }
    AccountField("Phone", d.phone) { draft = d.copy(phone = it) }
    AccountField("Tax number", d.taxNumber) { draft = d.copy(taxNumber = it) }
    // Text that is not a whole number sets discount to null, which empties the field: typing x
    // after 12 leaves it blank, and 07 shows as 7.
    AccountField("Discount %", d.discount?.toString().orEmpty()) { draft = d.copy(discount = it.toIntOrNull()) }
    AccountField("Address", d.address.address1) { draft = d.copy(address = d.address.copy(address1 = it)) }
    AccountField("Address line 2", d.address.address2.orEmpty()) {
        // An empty second line becomes null. Clearing it on an account whose address2 was null
        // therefore makes the draft equal to saved again.
        draft = d.copy(address = d.address.copy(address2 = it.ifEmpty { null }))
    }
    AccountField("Town", d.address.town) { draft = d.copy(address = d.address.copy(town = it)) }
    AccountField("Region", d.address.region) { draft = d.copy(address = d.address.copy(region = it)) }
    AccountField("Postcode", d.address.postcode) { draft = d.copy(address = d.address.copy(postcode = it)) }
    AccountField("Country", d.address.country) { draft = d.copy(address = d.address.copy(country = it)) }
    AccountCheck("Marketing e-mails", d.marketingOptIn) { draft = d.copy(marketingOptIn = it) }
    AccountCheck("Notifications", d.notificationsEnabled) { draft = d.copy(notificationsEnabled = it) }
    // Enabled only when the draft differs from the saved account by data-class equality, so
    // undoing an edit by hand disables it again.
    Button(onClick = { onSave(d) }, enabled = d != saved) { Text("Save") }
}

@Composable
private fun AccountField(label: String, value: String, onChange: (String) -> Unit) {
    // singleLine keeps Enter from adding a line break to a field.
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)
}

@Composable
private fun AccountCheck(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, onChange)
        Text(label)
    }
}

@Composable
private fun TicketRow(
    accountId: Uuid,
    ticket: Ticket,
    fetcherFactory: PictureFetcherFactory,
    printEnabled: Boolean,
    onPrint: () -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        val signature = ticket.customerSignature
        if (signature == null) {
            // A spacer the size of the thumbnail keeps the text column aligned on rows without a
            // signature.
            Spacer(Modifier.size(72.dp, 28.dp))
        } else {
            // Coil loads the AccountPicture through the given fetcher factory, which is registered
            // for that model class. A surface-variant colour shows while loading, and the
            // error-container colour shows when loading fails.
            AsyncImage(
                model = ImageRequest.Builder(LocalPlatformContext.current)
                    .data(AccountPicture(accountId, signature))
                    .fetcherFactory(fetcherFactory, AccountPicture::class)
                    .build(),
                contentDescription = "Customer signature",
                modifier = Modifier.size(72.dp, 28.dp),
                placeholder = ColorPainter(MaterialTheme.colorScheme.surfaceVariant),
                error = ColorPainter(MaterialTheme.colorScheme.errorContainer),
            )
        }
        Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
            // A ticket without a number shows a dash, as on the printout.
            Text("No. ${ticket.number ?: "-"}  ${ticket.status}")
            val customer = ticket.subject?.fullName.orEmpty()
            // The date is in the system time zone, as PrintService prints it. The name is empty
            // when the ticket has no subject.
            Text("${ticket.createdAt.toLocalDateTime(TimeZone.currentSystemDefault()).date}  $customer")
        }
        // Pressing Print hands the work to the screen, which prints and posts the outcome.
        TextButton(onClick = onPrint, enabled = printEnabled) { Text("Print") }
    }
}
