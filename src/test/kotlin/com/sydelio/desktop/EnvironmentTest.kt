/*
 * Pins down the order in which resolveEnvironment picks an environment, and the suffix each
 * Environment gives. It then checks that createAppPaths makes its four directories inside a JUnit
 * temporary folder. It also checks that every environment except Production is marked as a debug
 * run.
 */
package com.sydelio.desktop

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.io.files.Path
import org.junit.jupiter.api.io.TempDir

class EnvironmentTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `LOCAL wins, then PRODUCTION or a packaged build, else Development, each with its suffix`() {
        assertEquals(Environment.Local, resolveEnvironment(local = "1", production = "1", isPackaged = true))
        assertEquals(Environment.Production, resolveEnvironment(local = null, production = "1", isPackaged = false))
        assertEquals(Environment.Production, resolveEnvironment(local = null, production = null, isPackaged = true))
        assertEquals(Environment.Development, resolveEnvironment(local = null, production = null, isPackaged = false))
        assertEquals(listOf("", "-dev", "-local"), listOf(Environment.Production, Environment.Development, Environment.Local).map { it.suffix() })
    }

    @Test
    fun `createAppPaths creates the directories, and only Production is not a debug run`() {
        // Every call gets the same four paths inside dir; only the environment changes between
        // calls.
        fun paths(environment: Environment) = createAppPaths(
            environment, Path(dir.path, "data"), Path(dir.path, "cache"), Path(dir.path, "log"), Path(dir.path, "config"),
        )
        assertFalse(paths(Environment.Production).isDebug)
        assertTrue(paths(Environment.Local).isDebug && paths(Environment.Development).isDebug)
        // paths is called three times on the same four folders, yet exactly data, cache, log and
        // config remain, so creating them again neither throws nor adds entries.
        assertEquals(setOf("data", "cache", "log", "config"), dir.list()!!.toSet())
    }
}
