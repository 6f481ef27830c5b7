/*
 * Gives every window and dialog of the program the same icon. The icon is decoded once from the
 * classpath resource /icons/app-icon.png into a shared painter.
 */
package com.sydelio.desktop

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.window.DialogState
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.DialogWindowScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowState
import org.jetbrains.skia.Image

private val appIcon: Painter by lazy {
    // A missing resource fails here with an IllegalStateException, on the first use of appIcon.
    val bytes = checkNotNull(AppPaths::class.java.getResourceAsStream("/icons/app-icon.png")).use { it.readBytes() }
    BitmapPainter(Image.makeFromEncoded(bytes).toComposeImageBitmap())
}

/** Loads the window icon ahead of the first window. */
fun preloadAppIcons() {
    // Reading the lazy property decodes the icon now, so the first window does not wait for it.
    appIcon
}

/** A window of the program, with its icon. */
@Composable
fun SydeLioWindow(
    onCloseRequest: () -> Unit,
    title: String,
    state: WindowState,
    content: @Composable FrameWindowScope.() -> Unit,
) = Window(onCloseRequest = onCloseRequest, state = state, title = title, icon = appIcon, content = content)

/** A dialog of the program, with its icon. */
@Composable
fun SydeLioDialog(
    onCloseRequest: () -> Unit,
    title: String,
    state: DialogState,
    content: @Composable DialogWindowScope.() -> Unit,
) = DialogWindow(onCloseRequest = onCloseRequest, state = state, title = title, icon = appIcon, content = content)
