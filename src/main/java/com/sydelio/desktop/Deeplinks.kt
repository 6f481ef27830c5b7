/*
 * Keeps one launch of the program running and passes each later launch's link to it. The running
 * instance calls SingleInstance.listen, which opens a loopback server socket and writes its port
 * to instance.port. A later launch calls setupDeeplinks, which reads that port and sends its link
 * as one line; when the send works, the later launch exits.
 */
package com.sydelio.desktop

import ca.gosyer.appdirs.AppDirs
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/** When the program already runs, hands it [link] (none: an empty one) and ends this launch. */
fun setupDeeplinks(appDirs: AppDirs, link: String?) {
    // A launch without a link sends an empty line, which listen drops as blank, so that launch
    // only ends itself.
    if (SingleInstance.forward(appDirs, link.orEmpty())) exitProcess(0)
}

/**
 * Keeps one running instance: it listens on a loopback port, written to a file in the user data
 * directory, for the links of later launches.
 */
object SingleInstance {
    private fun portFile(appDirs: AppDirs) = File(appDirs.getUserDataDir(), "instance.port")

    /** Sends [link] to the running instance; false when none listens. */
    fun forward(appDirs: AppDirs, link: String): Boolean = try {
        // A missing port file or a refused connection raises IOException, and text that is not a
        // number raises NumberFormatException. Either way no instance is listening, and this
        // launch carries on.
        val port = portFile(appDirs).readText().trim().toInt()
        Socket(InetAddress.getLoopbackAddress(), port).use { socket ->
            socket.getOutputStream().bufferedWriter().apply { write("$link\n") }.flush()
        }
        true
    } catch (_: IOException) {
        false
    } catch (_: NumberFormatException) {
        false
    }

    /** Passes each non-empty link that a later launch forwards to [handler]. */
    fun listen(appDirs: AppDirs, handler: (String) -> Unit) {
        // Port 0 lets the system pick a free port; binding to the loopback address makes it
        // reachable only from this machine.
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        portFile(appDirs).apply { parentFile.mkdirs() }.writeText(server.localPort.toString())
        // The daemon thread does not keep the JVM alive. It handles one connection at a time and
        // reads a single line from each.
        thread(isDaemon = true, name = "single-instance") {
            while (true) {
                server.accept().use { socket ->
                    socket.getInputStream().bufferedReader().readLine()?.takeIf { it.isNotBlank() }?.let(handler)
                }
            }
        }
    }
}

/** Where `sydelio:` links arrive; each one handled is published on [pendingDeeplink]. */
class DeeplinkManager {
    /**
     * replay = 1 hands the latest link to a collector that subscribes after the link arrived. The
     * extra buffer lets tryEmit succeed while up to 16 links wait for slow collectors; past that,
     * a link is dropped.
     */
    private val links = MutableSharedFlow<String>(replay = 1, extraBufferCapacity = 16)

    val pendingDeeplink: SharedFlow<String> = links

    fun handle(link: String) {
        links.tryEmit(link)
    }
}
