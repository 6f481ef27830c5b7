/*
 * Declares three theme modes, AUTO, LIGHT and DARK, with AUTO holding ordinal zero.
 */
package com.sydelio.ui.designsystem.theme

enum class ThemeMode { AUTO, LIGHT, DARK }
