/*
 * Seeds a cache database with items, customers, a vehicle and pictures by raw SQL.
 * TicketRepository.refresh then pulls the seeded account's tickets from a SupabaseStandIn. The
 * test checks that observeTickets joins those cached rows into full tickets through TicketMapper:
 * ordering, numbers, parties, vehicle, items and signature pictures.
 */
package com.sydelio.data.repository.ticket

import androidx.room3.useWriterConnection
import com.sydelio.Seed
import com.sydelio.core.model.ApiResult
import com.sydelio.data.database.createCacheDatabase
import com.sydelio.data.network.supabase.RemoteSession
import com.sydelio.data.network.supabase.createSupabase
import com.sydelio.startStandIn
import io.fluidsonic.currency.CurrencyCode
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.runTest
import kotlinx.io.files.Path
import org.junit.jupiter.api.io.TempDir

class TicketRepositoryTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `refresh caches the account's tickets and observeTickets reads them through TicketMapper`() = runTest {
        val server = startStandIn()
        val db = createCacheDatabase(Path(dir.path))
        val ticket = "a1e5c0de-0001-4c1a-9d2e-5f6a7b8c9d01"
        // The related rows are written straight into the cache so the joins have rows to find. The
        // items go in with their integer column out of order, 3, 1, 2. The ticket has two
        // customer_signature pictures and one labelled "1".
        db.useWriterConnection { connection ->
            listOf(
                "INSERT INTO item VALUES ('11111111-0000-4000-8000-000000000003', '$ticket', 3, 'Brass', 12.5, 4000)",
                "INSERT INTO item VALUES ('11111111-0000-4000-8000-000000000001', '$ticket', 1, 'Copper', 40.0, 21000)",
                "INSERT INTO item VALUES ('11111111-0000-4000-8000-000000000002', '$ticket', 2, 'Lead', 8.0, 900)",
                "INSERT INTO customer (id, account_id, family_name, given_names, address1, town, region, postcode, country, banned, created_at) VALUES ('c0570e11-0001-4b2c-8d3e-9f0a1b2c3d01', '${Seed.accountId}', 'Okafor', 'Ada', '2 Mill Lane', 'Millbrook', 'Kent', 'ME1 3CD', 'GB', 0, 0)",
                "INSERT INTO customer (id, account_id, family_name, given_names, address1, town, region, postcode, country, banned, created_at) VALUES ('c0570e11-0002-4b2c-8d3e-9f0a1b2c3d02', '${Seed.accountId}', 'Brown', 'Sam', '9 Dock Street', 'Chatham', 'Kent', 'ME4 4AA', 'GB', 0, 0)",
                "INSERT INTO vehicle VALUES ('5e1c1e00-0001-4a2b-9c3d-4e5f6a7b8c01', 'AB12 CDE', 'Flatbed')",
                "INSERT INTO picture VALUES ('22222222-0000-4000-8000-000000000001', '$ticket', 'customer_signature', 'tickets', 1, NULL, 'v1')",
                "INSERT INTO picture VALUES ('22222222-0000-4000-8000-000000000002', '$ticket', 'customer_signature', 'tickets', 2, NULL, 'v2')",
                "INSERT INTO picture VALUES ('22222222-0000-4000-8000-000000000003', '$ticket', '1', 'tickets', 3, NULL, 'v1')",
            ).forEach { sql -> connection.usePrepared(sql) { it.step() } }
        }
        // The repository gets the cache's ticket DAO and a network session on the started server.
        val repository = TicketRepository(db.ticketDao, RemoteSession(createSupabase(server.url, "anon-key")))

        assertEquals(ApiResult.OutcomeSuccess(Unit), repository.refresh(Seed.accountId))
        val tickets = repository.observeTickets(Seed.accountId).first()
        server.stop()

        // The first ticket has no serial number yet, and the other two carry 1002 and 1001 in that
        // order.
        assertEquals(listOf(null, 1002L, 1001L), tickets.map { it.serialNumber })
        assertEquals(1003L, tickets[0].tentativeNumber)
        // The second ticket has no subject.
        assertNull(tickets[1].subject)
        val paid = tickets[2]
        assertEquals(CurrencyCode.parse("GBP"), paid.currencyCode)
        // Items are ordered by their integer column, not by insertion order: 1, 2, 3.
        assertEquals(listOf("Copper", "Lead", "Brass"), paid.items.map { it.description })
        // Subject and vendor are two different customer rows, and the vendor comes with its own
        // address.
        assertEquals("Okafor", paid.subject?.familyName)
        assertEquals("Brown", paid.vendor?.familyName)
        assertEquals("Chatham", paid.vendor?.address?.town)
        assertEquals("AB12 CDE", paid.vehicle?.plate)
        assertNull(paid.priceList)
        // Of the two customer_signature pictures, v1, the one with the earlier timestamp, is
        // chosen over v2.
        assertEquals("v1", paid.customerSignature?.version)
        // The picture labelled "1" becomes the order signature.
        assertEquals("22222222-0000-4000-8000-000000000003", paid.orderSignature?.id.toString())
        // No picture supplies a fingerprint, so that slot stays null.
        assertNull(paid.fingerprint)
    }
}
