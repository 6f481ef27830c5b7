/*
 * Creates the program's directories and sends log output to a file in one of them. createAppPaths
 * must run before setupLogging. It stores the log directory in a volatile top-level variable that
 * setupLogging reads, and setupLogging fails with an IllegalStateException while that variable is
 * still null.
 */
package com.sydelio.desktop

import co.touchlab.kermit.LogWriter
import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity
import java.io.File
import kotlin.time.Clock
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

/** The program's directories; debug runs are those of any environment but Production. */
data class AppPaths(
    val dataDir: Path,
    val cacheDir: Path,
    val logDir: Path,
    val configDir: Path,
    val isDebug: Boolean,
)

@Volatile
private var loggingDir: Path? = null

/** Creates the directories and remembers the log directory for [setupLogging]. */
fun createAppPaths(environment: Environment, dataDir: Path, cacheDir: Path, logDir: Path, configDir: Path): AppPaths {
    // createDirectories leaves directories that already exist as they are, so later launches reuse
    // them.
    listOf(dataDir, cacheDir, logDir, configDir).forEach { SystemFileSystem.createDirectories(it) }
    loggingDir = logDir
    return AppPaths(dataDir, cacheDir, logDir, configDir, isDebug = environment != Environment.Production)
}

/** Adds a log writer that appends to `sydelio.log` in the log directory of [createAppPaths]. */
fun setupLogging() {
    val file = File(checkNotNull(loggingDir) { "createAppPaths comes first" }.toString(), "sydelio.log")
    Logger.addLogWriter(object : LogWriter() {
        override fun log(severity: Severity, message: String, tag: String, throwable: Throwable?) {
            val trace = throwable?.stackTraceToString().orEmpty()
            // Each entry is the instant, severity, tag and message on one line, followed by a
            // stack trace only when a throwable is given. The lock keeps entries written by
            // concurrent threads through this writer from interleaving.
            synchronized(file) { file.appendText("${Clock.System.now()} $severity $tag: $message\n$trace") }
        }
    })
}
