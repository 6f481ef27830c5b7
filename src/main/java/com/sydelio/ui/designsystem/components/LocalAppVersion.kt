package com.sydelio.ui.designsystem.components

import androidx.compose.runtime.staticCompositionLocalOf

/** The running program's version, as the window title shows it. */
val LocalAppVersion = staticCompositionLocalOf { "" }
