package com.sydelio.ui.designsystem.locals

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.awt.ComposeWindow
import com.sydelio.desktop.AppPaths

/** The window the composition is shown in; null outside one. */
val LocalWindow = staticCompositionLocalOf<ComposeWindow?> { null }

/** The program's directories. */
val LocalAppPaths = staticCompositionLocalOf<AppPaths> { error("No AppPaths provided") }
