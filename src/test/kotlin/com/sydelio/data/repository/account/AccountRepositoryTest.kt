/*
 * Tests AccountRepository against a live SupabaseStandIn and a cache database in a temporary
 * folder. Each test instance starts its own server in a field initialiser and stops it after the
 * test. The cache and repository are lazy, so they are built only after JUnit has injected dir. A
 * read goes to the server on a cache miss and is then served from the cache. A write reaches the
 * cache only when the server accepts it.
 */
package com.sydelio.data.repository.account

import com.sydelio.Seed
import com.sydelio.core.model.Account
import com.sydelio.core.model.ApiResult
import com.sydelio.data.database.createCacheDatabase
import com.sydelio.data.network.supabase.RemoteSession
import com.sydelio.data.network.supabase.createSupabase
import com.sydelio.startStandIn
import dev.zacsweers.metro.providerOf
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.runTest
import kotlinx.io.files.Path
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.io.TempDir

class AccountRepositoryTest {
    @TempDir
    lateinit var dir: File

    /**
     * Started when the test instance is constructed; JUnit creates one instance per test method,
     * so each test gets its own server.
     */
    private val server = startStandIn()

    @AfterTest
    fun stopServer() = server.stop()

    /**
     * Lazy because JUnit fills in dir after construction, and reading the lateinit field earlier
     * would throw.
     */
    private val cache by lazy { createCacheDatabase(Path(dir.path)).accountDao }

    private val repository by lazy {
        val network = RemoteSession(createSupabase(server.url, "anon-key"))
        // The factory takes providers of the cache DAO and the network session, and invoke builds
        // the repository from them.
        AccountRepository.Factory.create(providerOf(cache), providerOf(network)).invoke()
    }

    /**
     * The seed holds exactly one account row; single throws otherwise.
     */
    private fun serverAccount(): JsonObject = server.tables.getValue("account").single()

    /**
     * Resends every field of account unchanged except lastName, so only that column should differ
     * afterwards.
     */
    private suspend fun saveLastName(id: Uuid, account: Account, lastName: String) = repository.updateAccount(
        Seed.userId, id, account.firstName, lastName, account.email, account.address, account.balance,
        account.taxNumber, account.companyName, account.phone, account.discount, account.marketingOptIn,
        account.notificationsEnabled,
    )

    @Test
    fun `getAccount fetches and caches on a miss, then serves the cache`() = runTest {
        // Before any fetch the cache is empty, so observing gives null.
        assertNull(repository.observeAccount(Seed.accountId).first())

        val fetched = assertIs<ApiResult.OutcomeSuccess<Account>>(repository.getAccount(Seed.accountId)).data
        assertEquals("Meyer Metals", fetched.companyName)
        assertEquals("Millbrook", fetched.address.town)
        assertEquals(fetched, repository.observeAccount(Seed.accountId).first())

        // Changes the company name on the server only. The next getAccount still returns the
        // cached account, which shows that a cache hit does not go back to the server.
        server.tables.getValue("account")[0] = JsonObject(serverAccount() + ("company_name" to JsonPrimitive("Renamed")))
        assertEquals(ApiResult.OutcomeSuccess(fetched), repository.getAccount(Seed.accountId))
        // An unknown id misses both the cache and the server, and yields a failure.
        assertIs<ApiResult.OutcomeFailure>(repository.getAccount(Uuid.random()))
    }

    @Test
    fun `updateAccount saves to the server then the cache, and a refused save leaves the cache`() = runTest {
        val account = assertIs<ApiResult.OutcomeSuccess<Account>>(repository.getAccount(Seed.accountId)).data

        assertEquals(ApiResult.OutcomeSuccess(Unit), saveLastName(account.id, account, "Meyer-Lee"))
        assertEquals("Meyer-Lee", serverAccount()["last_name"]?.jsonPrimitive?.content)
        // The cache now holds the account with only the last name changed.
        assertEquals(account.copy(lastName = "Meyer-Lee"), repository.observeAccount(account.id).first())

        // An update for an id the server does not know fails.
        assertIs<ApiResult.OutcomeFailure>(saveLastName(Uuid.random(), account, "Unknown"))
        // With the server stopped, the save fails and the cache keeps the last accepted name
        // rather than "Offline".
        server.stop()
        assertIs<ApiResult.OutcomeFailure>(saveLastName(account.id, account, "Offline"))
        assertEquals("Meyer-Lee", cache.getAccount(account.id)?.lastName)
    }
}
