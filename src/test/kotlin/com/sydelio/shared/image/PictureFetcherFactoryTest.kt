/*
 * Builds a Coil fetcher from PictureFetcherFactory for an AccountPicture. A seeded
 * customer_signature picture must fetch exactly the bytes of the signature.png kept beside the
 * server's seed. A picture relabelled fingerprint must make fetch throw IllegalStateException.
 */
package com.sydelio.shared.image

import coil3.ImageLoader
import coil3.PlatformContext
import coil3.fetch.SourceFetchResult
import coil3.request.Options
import com.sydelio.Seed
import com.sydelio.core.model.Picture
import com.sydelio.startStandIn
import com.sydelio.testComponent
import java.io.File
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertFailsWith
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.io.TempDir

class PictureFetcherFactoryTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `the fetcher gives the bytes of the resolved picture and fails when there is none`() = runTest {
        val server = startStandIn()
        val factory = PictureFetcherFactory(testComponent(dir, server.url).pictureLoader())
        val ticket = Uuid.parse("a1e5c0de-0001-4c1a-9d2e-5f6a7b8c9d01")
        // With no local path set, the bytes can only come through pictureLoader from the server.
        val signature = Picture(Uuid.random(), ticket, "tickets", "customer_signature", Instant.fromEpochMilliseconds(0), null, "v1")
        val loader = ImageLoader(PlatformContext.INSTANCE)
        fun fetcher(picture: Picture) = factory.create(AccountPicture(Seed.accountId, picture), Options(PlatformContext.INSTANCE), loader)

        val result = fetcher(signature).fetch() as SourceFetchResult
        // This relative path resolves only when tests run with the project root as working
        // directory.
        assertContentEquals(File("stubs/supabase/standin/signature.png").readBytes(), result.source.source().readByteArray())
        assertFailsWith<IllegalStateException> { fetcher(signature.copy(label = "fingerprint")).fetch() }
        server.stop()
    }
}
