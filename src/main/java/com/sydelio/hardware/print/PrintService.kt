/*
 * Turns a ticket and its account into text lines plus an optional signature image, sends them to
 * the registered PrinterDriver, and reports the outcome as an ApiResult. The account supplies the
 * heading and the id under which the signature picture is resolved.
 */
package com.sydelio.hardware.print

import com.sydelio.core.model.Account
import com.sydelio.core.model.ApiResult
import com.sydelio.core.model.Ticket
import com.sydelio.core.model.fullName
import com.sydelio.core.model.number
import com.sydelio.data.repository.picture.OfflinePictureRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Prints tickets on the registered printer.
 */
class PrintService(
    private val registry: PrinterRegistry,
    private val pictureLoader: OfflinePictureRepository,
) {
    /**
     * Lays [ticket] out (account name, number, date, customer, items) with its customer signature
     * and prints it. Fails when no printer is registered or the printer fails.
     */
    suspend fun print(ticket: Ticket, account: Account): ApiResult<Unit> {
        // With no driver registered it fails at once, before any layout or picture lookup.
        val driver = registry.driver ?: return ApiResult.OutcomeFailure("No printer is registered")
        val customer = ticket.subject?.fullName ?: "-"
        val lines = listOf(
            account.companyName,
            "Ticket ${ticket.number ?: "-"}",
            "Date: ${ticket.createdAt.toLocalDateTime(TimeZone.currentSystemDefault()).date}",
            "Customer: $customer",
        ) + ticket.items.map { item ->
            "${item.description}  ${item.weight} kg  ${ticket.currencyCode} ${item.total}"
        }
        // Resolved before switching threads; a ticket without a signature prints text only.
        val signature = ticket.customerSignature?.let { pictureLoader.resolvePicturePath(account.id, it) }
        // The driver blocks until the job is sent, so it runs on the IO dispatcher. Any exception
        // becomes a failure carrying its message, or the exception's text when the message is
        // null.
        return withContext(Dispatchers.IO) {
            try {
                driver.print(PrintDocument(lines, signature))
                ApiResult.OutcomeSuccess(Unit)
            } catch (e: Exception) {
                ApiResult.OutcomeFailure(e.message ?: e.toString())
            }
        }
    }
}
