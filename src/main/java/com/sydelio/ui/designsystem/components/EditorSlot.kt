/*
 * Declares three editor slot constants, whose declaration order sets their ordinals with Main
 * first.
 */
package com.sydelio.ui.designsystem.components

enum class EditorSlot { Main, Photo, Keypad }
