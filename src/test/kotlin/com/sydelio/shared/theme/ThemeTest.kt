/*
 * Composes WindowShortcuts and SydeLioTheme over one Preferences store backed by a temporary
 * database. It sends Ctrl+Shift+T as an AWT key event through the focus manager and reads
 * THEME_MODE back. While the shortcuts are disabled, the press leaves the mode null. Once they are
 * enabled, each press moves the mode through LIGHT, DARK, AUTO and round again, and DARK makes the
 * theme's background that of the dark scheme.
 */
package com.sydelio.shared.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import com.sydelio.core.preference.Preferences
import com.sydelio.data.database.createAppDatabase
import com.sydelio.desktop.WindowShortcuts
import java.awt.KeyboardFocusManager
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.io.File
import javax.swing.JPanel
import kotlin.test.Test
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import kotlinx.io.files.Path
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class ThemeTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `Ctrl+Shift+T cycles theme_mode while enabled, and DARK gives the dark colours`() = runComposeUiTest {
        val prefs = Preferences(createAppDatabase(Path(dir.path)))
        var enabled by mutableStateOf(false)
        // Assigned from inside the theme content on every composition, so it holds what the
        // current colour scheme gives.
        var background = Color.Unspecified
        setContent {
            WindowShortcuts(prefs, enabled)
            SydeLioTheme(prefs) { background = MaterialTheme.colorScheme.background }
        }
        fun mode() = runBlocking { prefs.getString(THEME_MODE) }
        fun press() = KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchEvent(
            KeyEvent(JPanel(), KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK or InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_T, 'T'),
        )

        press()
        waitForIdle()
        assertNull(mode())

        enabled = true
        waitForIdle()
        for (next in listOf("LIGHT", "DARK", "AUTO", "LIGHT", "DARK")) {
            press()
            // Waiting after each press keeps the next press from overtaking the preference write
            // of the one before.
            waitUntil { mode() == next }
        }
        waitUntil { background == darkColorScheme().background }
    }
}
