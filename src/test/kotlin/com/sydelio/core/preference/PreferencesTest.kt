/*
 * Checks Preferences over a fresh app database in a temporary folder. Values are written as
 * strings and read back either raw or as booleans, through both one-shot reads and observed flows.
 * deviceModeOf maps a stored string to a DeviceMode.
 */
package com.sydelio.core.preference

import com.sydelio.data.database.createAppDatabase
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.runTest
import kotlinx.io.files.Path
import org.junit.jupiter.api.io.TempDir

class PreferencesTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `a preference written is read back and observed`() = runTest {
        val prefs = Preferences(createAppDatabase(Path(dir.path)))
        // An unset key observes as null, not false.
        assertEquals(null, prefs.observeBoolean("update_beta_channel").first())

        prefs.putString("update_beta_channel", "true")
        // filterNotNull skips any null the flow emits, so this waits until the stored "true" is
        // seen as the boolean true.
        assertEquals(true, prefs.observeBoolean("update_beta_channel").filterNotNull().first())
        assertEquals("true", prefs.getString("update_beta_channel"))

        prefs.putString("update_beta_channel", "no")
        assertEquals("no", prefs.observeString("update_beta_channel").first())
        // Once the key exists, a string other than "true", such as "no", reads as false rather
        // than null.
        assertEquals(false, prefs.observeBoolean("update_beta_channel").first())
    }

    @Test
    fun `deviceModeOf is Shared for shared in any case and Personal otherwise`() {
        assertEquals(DeviceMode.Shared, deviceModeOf("shared"))
        assertEquals(DeviceMode.Shared, deviceModeOf("SHARED"))
        assertEquals(DeviceMode.Personal, deviceModeOf("personal"))
        assertEquals(DeviceMode.Personal, deviceModeOf(null))
    }
}
