/*
 * Opens the app and cache databases on files in a temporary folder, writes through each, closes
 * them and reopens them to read the data back. A second test covers ChangeDao's per-entity queue.
 * Changes are filed under the entity they target. They come back in insertion order with ascending
 * timestamps. One is removed by its timestamp.
 */
package com.sydelio.data.database

import androidx.room3.useWriterConnection
import com.sydelio.core.model.Change
import com.sydelio.core.preference.Preferences
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.uuid.Uuid
import kotlinx.coroutines.test.runTest
import kotlinx.io.files.Path
import org.junit.jupiter.api.io.TempDir

class DatabasesTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `both databases open on fresh files and keep their data across a reopen`() = runTest {
        val path = Path(dir.path)
        createAppDatabase(path).apply {
            // An empty writer block opens the connection before Preferences writes to the
            // database.
            useWriterConnection { }
            Preferences(this).putString("width", "812")
            close()
        }
        createCacheDatabase(path).apply {
            // Raw SQL against the vehicle table, so the test needs no DAO for it; step runs the
            // insert.
            useWriterConnection { it.usePrepared("INSERT INTO vehicle (id, plate) VALUES ('v1', 'AB 123')") { s -> s.step() } }
            close()
        }

        // Reading through new database instances shows that the rows were kept in the files rather
        // than only in the closed instances.
        assertEquals("812", Preferences(createAppDatabase(path)).getString("width"))
        val plate = createCacheDatabase(path).useWriterConnection {
            it.usePrepared("SELECT plate FROM vehicle WHERE id = 'v1'") { s -> s.step(); s.getText(0) }
        }
        assertEquals("AB 123", plate)
    }

    @Test
    fun `ChangeDao gives an entity's changes oldest first and removes one by its timestamp`() = runTest {
        val changes = createAppDatabase(Path(dir.path)).changeDao
        val account = Uuid.random()
        val picture = Uuid.random()
        fun upload(file: String) = Change.UploadPicture(picture, "vehicles", "front", file)
        changes.addChange(account, upload("a.jpg"))
        // A change for a different picture id, which getChanges for picture must not return.
        changes.addChange(account, Change.UploadPicture(Uuid.random(), "vehicles", "front", "other.jpg"))
        changes.addChange(account, upload("b.jpg"))
        changes.addChange(account, upload("c.jpg"))

        // getChanges takes the entity id as a string, here the picture's Uuid.
        val queued = changes.getChanges(picture.toString())
        assertEquals(listOf(upload("a.jpg"), upload("b.jpg"), upload("c.jpg")), queued.map { it.change })
        assertEquals(queued.map { it.timestamp }.sorted(), queued.map { it.timestamp })

        // queued[1] is the change for b.jpg, so removing it by its timestamp leaves a.jpg and
        // c.jpg.
        changes.removeChange(queued[1].timestamp)
        assertEquals(listOf("a.jpg", "c.jpg"), changes.getChanges(picture.toString()).map { (it.change as Change.UploadPicture).filePath })
    }
}
