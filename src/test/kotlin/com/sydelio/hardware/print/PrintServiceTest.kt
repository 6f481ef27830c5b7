/*
 * Drives PrintService.print through the printer registry of a test component, with no server
 * started. With no driver registered it returns an OutcomeFailure. With a recording driver it
 * returns success and hands over exactly one PrintDocument, made of text lines plus the signature
 * path. Once a driver that throws PrinterException is registered, the result is a failure carrying
 * that exception's message.
 */
package com.sydelio.hardware.print

import com.sydelio.Seed
import com.sydelio.testComponent
import com.sydelio.core.common.value.Money
import com.sydelio.core.model.Account
import com.sydelio.core.model.Address
import com.sydelio.core.model.ApiResult
import com.sydelio.core.model.Picture
import com.sydelio.core.model.Ticket
import com.sydelio.core.model.TicketItem
import io.fluidsonic.currency.CurrencyCode
import java.io.File
import java.awt.print.PrinterException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.test.runTest
import kotlinx.io.files.Path
import org.junit.jupiter.api.io.TempDir

class PrintServiceTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `print lays the ticket out for the registered driver, and fails without one or when it fails`() = runTest {
        // A real file at the picture's local path; the expected PrintDocument carries this path
        // rather than the image bytes.
        val signature = File(dir, "signature.png").apply { writeText("signature") }
        val noon = Instant.parse("2026-12-01T12:00:00Z")
        val ticket = Ticket(
            Uuid.random(), null, 1001, null, listOf(TicketItem(Uuid.random(), 1, "Copper", 40.0, Money(21005))),
            CurrencyCode.parse("GBP"), "paid", null, null, null, null, null, null,
            Picture(Uuid.random(), Uuid.random(), "tickets", "customer_signature", noon, signature.path, null),
            null, noon, noon, null,
        )
        val account = Account(
            Seed.accountId, "Dana", "Meyer", "yard@example.com", Address("1 Quarry Road", null, "Millbrook", "Kent", "ME1 2AB", "GB"),
            Money(0), "GB123456789", "Meyer Metals", "+44 1632 960123", null, false, true,
        )
        val component = testComponent(dir, "http://localhost:9")
        val registry = component.printerRegistry()
        val service = component.printService()
        assertIs<ApiResult.OutcomeFailure>(service.print(ticket, account))

        val printed = mutableListOf<PrintDocument>()
        registry.register { printed += it }
        assertEquals(ApiResult.OutcomeSuccess(Unit), service.print(ticket, account))
        // The expected lines are, in order: the company name, the ticket number, the date of the
        // noon instant, a dash as customer, and one item line. The item line gives name, weight in
        // kg and amount, where Money(21005) in GBP reads as GBP 210.05.
        val expected = listOf("Meyer Metals", "Ticket 1001", "Date: 2026-12-01", "Customer: -", "Copper  40.0 kg  GBP 210.05")
        assertEquals(PrintDocument(expected, Path(signature.path)), printed.single())

        registry.register { throw PrinterException("Out of paper") }
        assertEquals(ApiResult.OutcomeFailure("Out of paper"), service.print(ticket, account))
    }
}
