/*
 * Declares three contrast levels, ordered by ordinal from STANDARD through MEDIUM to HIGH.
 */
package com.sydelio.ui.designsystem.theme

enum class ThemeContrast { STANDARD, MEDIUM, HIGH }
