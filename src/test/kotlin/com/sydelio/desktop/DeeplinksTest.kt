/*
 * Checks that forward fails while no instance is listening. It then checks that, once listen is
 * running, a forwarded link reaches the DeeplinkManager handler and appears on pendingDeeplink.
 */
package com.sydelio.desktop

import ca.gosyer.appdirs.AppDirs
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class DeeplinksTest {
    @Test
    fun `a link that a later launch forwards reaches the running instance's deeplink manager`(): Unit = runBlocking {
        // A random app name gives each run its own AppDirs, so the first forward cannot find a
        // listener left by another run.
        val appDirs = AppDirs { it.appName = "sydelio-test-${Uuid.random()}" }
        assertFalse(SingleInstance.forward(appDirs, "sydelio:ticket/1001"))

        val deeplinks = DeeplinkManager()
        SingleInstance.listen(appDirs) { deeplinks.handle(it) }
        assertTrue(SingleInstance.forward(appDirs, "sydelio:ticket/1001"))
        assertEquals("sydelio:ticket/1001", withTimeout(5_000) { deeplinks.pendingDeeplink.first() })
    }
}
