package com.sydelio.ui.designsystem.locals

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.awt.ComposeWindow

/** The window the composition is shown in; null outside one. */
val LocalWindow = staticCompositionLocalOf<ComposeWindow?> { null }
