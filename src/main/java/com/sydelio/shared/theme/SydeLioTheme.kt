/*
 * Chooses between Material's default light and dark colour schemes from a stored preference. The
 * preference flow is collected as Compose state, so a new stored value recomposes the theme while
 * the program runs. The content is then drawn inside MaterialTheme with the chosen scheme.
 */
package com.sydelio.shared.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.sydelio.core.preference.Preferences
import com.sydelio.ui.designsystem.theme.ThemeMode

/** The preference that holds the chosen ThemeMode's name. */
const val THEME_MODE = "theme_mode"

/**
 * Light or dark Material colours from the `theme_mode` preference; AUTO, an unset or an unknown
 * value follows the system.
 */
@Composable
fun SydeLioTheme(prefs: Preferences, content: @Composable () -> Unit) {
    // remember keyed on prefs keeps one flow per Preferences instance. The initial null means the
    // first frame takes the AUTO path until the stored value arrives.
    val mode by remember(prefs) { prefs.observeString(THEME_MODE) }.collectAsState(null)
    // Names must match the enum constants exactly, case included: "dark" finds nothing and falls
    // back to AUTO.
    val dark = when (ThemeMode.entries.find { it.name == mode } ?: ThemeMode.AUTO) {
        ThemeMode.AUTO -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    MaterialTheme(colorScheme = if (dark) darkColorScheme() else lightColorScheme(), content = content)
}
