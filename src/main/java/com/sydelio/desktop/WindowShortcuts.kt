/*
 * Installs an AWT key dispatcher for the whole process while shortcuts are enabled, so the
 * shortcut works whichever component has focus. The dispatcher is removed when prefs or enabled
 * change or when the composable leaves.
 */
package com.sydelio.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberCoroutineScope
import com.sydelio.core.preference.Preferences
import com.sydelio.shared.theme.THEME_MODE
import com.sydelio.ui.designsystem.theme.ThemeMode
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import kotlinx.coroutines.launch

/**
 * The window's keyboard shortcuts, active while [enabled]: Ctrl+Shift+T moves `theme_mode` on
 * from AUTO to LIGHT to DARK and back to AUTO.
 */
@Composable
fun WindowShortcuts(prefs: Preferences, enabled: Boolean) {
    val scope = rememberCoroutineScope()
    DisposableEffect(prefs, enabled) {
        val dispatcher = KeyEventDispatcher { event ->
            val themeKey = event.id == KeyEvent.KEY_PRESSED && event.keyCode == KeyEvent.VK_T &&
                event.modifiersEx and SHORTCUT_MASK == SHORTCUT_MASK
            if (themeKey) {
                scope.launch {
                    val current = ThemeMode.entries.find { it.name == prefs.getString(THEME_MODE) } ?: ThemeMode.AUTO
                    // Moves to the next ThemeMode entry and wraps at the end: with three entries,
                    // ordinal 2 gives (2 + 1) % 3 = 0. An unknown or missing stored value counts
                    // as AUTO.
                    prefs.putString(THEME_MODE, ThemeMode.entries[(current.ordinal + 1) % ThemeMode.entries.size].name)
                }
            }
            // Returning true consumes the key event, so no component receives the shortcut's T.
            themeKey
        }
        val focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager()
        if (enabled) focusManager.addKeyEventDispatcher(dispatcher)
        onDispose { focusManager.removeKeyEventDispatcher(dispatcher) }
    }
}

private const val SHORTCUT_MASK = InputEvent.CTRL_DOWN_MASK or InputEvent.SHIFT_DOWN_MASK
