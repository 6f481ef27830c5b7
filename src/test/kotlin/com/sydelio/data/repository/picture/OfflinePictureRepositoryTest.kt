/*
 * Exercises the offline picture repository through the real object graph. Each test gets a started
 * SupabaseStandIn, an AppComponent over dir, and from that component the picture DAO, the change
 * queue and the repository. An upload is stored locally, cached as a picture row and queued as an
 * UploadPicture change keyed by the owning ticket. queueUploadChange later sends one queued upload
 * and prunes what it replaces. resolvePicturePath returns a local file or downloads a cached copy.
 */
package com.sydelio.data.repository.picture

import com.sydelio.Seed
import com.sydelio.core.model.ApiResult
import com.sydelio.core.model.Change
import com.sydelio.core.model.Picture
import com.sydelio.data.database.cache.model.PictureEntity
import com.sydelio.startStandIn
import com.sydelio.testComponent
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.test.runTest
import kotlinx.io.files.Path
import org.junit.jupiter.api.io.TempDir

class OfflinePictureRepositoryTest {
    @TempDir
    lateinit var dir: File

    private val server = startStandIn()

    @AfterTest
    fun stopServer() = server.stop()

    /**
     * Lazy so the component is built after JUnit sets dir. The DAOs and the repository all come
     * from this one component, so they share its databases.
     */
    private val component by lazy { testComponent(dir, server.url) }
    private val pictures by lazy { component.cacheDatabase().pictureDao }
    private val changes by lazy { component.appDatabase().changeDao }
    private val repository by lazy { component.pictureLoader() }

    /**
     * An owner id for which the seeded server holds a customer_signature picture.
     */
    private val ticket = Uuid.parse("a1e5c0de-0001-4c1a-9d2e-5f6a7b8c9d01")

    /**
     * Writes a small file in dir whose content defaults to its name, so tests can later tell files
     * apart by reading them.
     */
    private fun photo(name: String, text: String = name) = File(dir, name).apply { writeText(text) }

    /**
     * Every upload is a customer_signature of the same ticket under a fresh picture id, so
     * repeated uploads queue one behind another.
     */
    private suspend fun upload(file: File) =
        repository.uploadPicture(Uuid.random(), Seed.accountId, ticket, "tickets", "customer_signature", Path(file.path))

    /**
     * Lists the ticket's pending changes, oldest first, keyed by the ticket id as a string.
     */
    private suspend fun queued() = changes.getChanges(ticket.toString())

    @Test
    fun `resolvePicturePath prefers the local file, else downloads the version and drops the others`() = runTest {
        val signature = Picture(Uuid.random(), ticket, "tickets", "customer_signature", Instant.fromEpochMilliseconds(5), null, "v2")
        val local = photo("local.jpg")
        // An existing localFile is returned as it is.
        assertEquals(Path(local.path), repository.resolvePicturePath(Seed.accountId, signature.copy(localFile = local.path)))

        // Downloaded copies live under cache/pictures/<account>/<collection>/<owner> as
        // <label>-<version>.jpg; an old v1 copy is placed there.
        val folder = File(dir, "cache/pictures/${Seed.accountId}/tickets/$ticket").apply { mkdirs() }
        val oldVersion = File(folder, "customer_signature-v1.jpg").apply { writeText("old") }
        // The localFile does not exist, so the repository downloads version v2 into that folder.
        val resolved = repository.resolvePicturePath(Seed.accountId, signature.copy(localFile = File(dir, "gone.jpg").path))
        assertEquals(Path(folder.path, "customer_signature-v2.jpg"), resolved)
        assertContentEquals(File("stubs/supabase/standin/signature.png").readBytes(), File(resolved.toString()).readBytes())
        // Downloading v2 deletes the other cached version of the same label.
        assertFalse(oldVersion.exists())

        // With no local file and no such label on the server, the result is null.
        assertNull(repository.resolvePicturePath(Seed.accountId, signature.copy(label = "fingerprint")))
    }

    @Test
    fun `uploadPicture stores the file, caches the row and queues the upload, and a missing file does nothing`() = runTest {
        // A missing source file makes uploadPicture return null and queue nothing.
        assertNull(upload(File(dir, "missing.jpg")))
        assertEquals(emptyList(), queued())

        val picture = upload(photo("signature.jpg"))!!
        // The picture's localFile names the copy the repository stored, whose content equals the
        // source's.
        val stored = File(picture.localFile!!)
        assertEquals("signature.jpg", stored.readText())
        assertEquals(listOf(stored.path), pictures.getPictures(ticket, "tickets").map { it.localFile })
        // The queued change names the ticket, the collection, the label and the stored copy's
        // path.
        assertEquals(Change.UploadPicture(ticket, "tickets", "customer_signature", stored.path), queued().single().change)

        // A vehicles picture for the same owner id. getPictures with only the owner id lists just
        // this one, not the tickets signature.
        val front = repository.uploadPicture(Uuid.random(), Seed.accountId, ticket, "vehicles", "front", Path(photo("front.jpg").path))
        assertEquals(listOf(front?.id), repository.getPictures(ticket).map { it.id })
    }

    @Test
    fun `queueUploadChange uploads, then drops older uploads and unused files but keeps a newer one's`() = runTest {
        val older = upload(photo("a.jpg"))!!
        val current = upload(photo("b.jpg"))!!
        val newer = upload(photo("c.jpg"))!!
        // Three queued uploads in order: older, current and newer; only the last two changes are
        // needed by name.
        val (_, currentChange, newerChange) = queued()

        // Sends the middle upload, identified by its change timestamp.
        val result = repository.queueUploadChange(
            Seed.accountId, currentChange.timestamp, ticket, "tickets", "customer_signature", Path(current.localFile!!),
        )
        assertEquals(ApiResult.OutcomeSuccess(Unit), result)
        // Only the older change leaves the queue; the sent change and the newer one stay.
        assertEquals(listOf(currentChange, newerChange), queued())
        // The older file and the sent file are deleted, while newer's file, still pending, is
        // kept.
        assertFalse(File(older.localFile!!).exists())
        assertFalse(File(current.localFile).exists())
        assertTrue(File(newer.localFile!!).exists())
        // The rows for older and newer remain, and current's row is gone.
        assertEquals(setOf(older.id, newer.id), pictures.getPictures(ticket, "tickets").map { it.id }.toSet())
        // Asking for version v3 with no local file downloads the content just uploaded from b.jpg.
        val onServer = repository.resolvePicturePath(Seed.accountId, current.copy(localFile = null, version = "v3"))
        assertEquals("b.jpg", File(onServer.toString()).readText())

        // Sending newer after its file is deleted still succeeds and removes newer's row, leaving
        // only older's.
        File(newer.localFile).delete()
        assertEquals(ApiResult.OutcomeSuccess(Unit), repository.queueUploadChange(
            Seed.accountId, newerChange.timestamp, ticket, "tickets", "customer_signature", Path(newer.localFile),
        ))
        assertEquals(listOf(older.id), pictures.getPictures(ticket, "tickets").map { it.id })
    }

    @Test
    fun `removePicture points the cached row at the newest pending upload`() = runTest {
        val first = upload(photo("a.jpg"))!!
        val second = upload(photo("b.jpg"))!!
        val taken = File(dir, "taken.jpg").apply { writeText("taken") }
        val takenId = Uuid.random()
        // A cached signature row, outside the queue, whose localFile is the file about to be
        // removed.
        pictures.insertPicture(PictureEntity(takenId, ticket, "customer_signature", "tickets", Instant.fromEpochMilliseconds(9), taken.path, null))

        // removePicture deletes taken.jpg and points that row at the file of the newest pending
        // upload, second. Both queued files stay on disk.
        repository.removePicture(ticket, "tickets", "customer_signature", Path(taken.path))
        assertEquals(second.localFile, pictures.getPictures(ticket, "tickets").single { it.id == takenId }.localFile)
        assertFalse(taken.exists())
        assertTrue(File(first.localFile!!).exists() && File(second.localFile!!).exists())
    }
}
