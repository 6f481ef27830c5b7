// Stand-in: the potassium updater is not served here. It asks an HTTP update source for the newest
// version of a channel (GET <base><channel>.json: {"version": ..., "url": ...}), downloads it with
// progress, and, as no installer can run here, "installs" by printing the downloaded file and exiting.
package com.seanproctor.potassium.updater

import com.seanproctor.potassium.updater.source.HttpUpdateSource
import java.io.File
import java.net.URI
import kotlin.system.exitProcess
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.Serializable

@Serializable
data class UpdateInfo(val version: String, val url: String)

class DownloadProgress(val percentage: Int, val isComplete: Boolean)

class UpdaterConfig {
    internal var source: HttpUpdateSource? = null
    internal var currentVersion: String = ""
    internal var channel: String = "stable"

    fun source(source: HttpUpdateSource) {
        this.source = source
    }

    fun currentVersion(version: String) {
        currentVersion = version
    }

    fun channel(channel: String) {
        this.channel = channel
    }
}

fun createUpdater(configure: (UpdaterConfig) -> Unit): Updater = Updater(UpdaterConfig().apply(configure))

class Updater internal constructor(private val config: UpdaterConfig) {
    @Volatile
    private var downloaded: File? = null

    /** The channel's newest version when it is newer than the current one; none for a current version that is no number. */
    fun checkForUpdate(): UpdateInfo? {
        val current = versionNumbers(config.currentVersion) ?: return null
        val latest = checkNotNull(config.source) { "No update source" }.latest(config.channel)
        val offered = versionNumbers(latest.version) ?: return null
        return latest.takeIf { compareVersions(offered, current) > 0 }
    }

    fun download(info: UpdateInfo): Flow<DownloadProgress> = flow {
        val connection = URI(info.url).toURL().openConnection()
        val total = connection.contentLengthLong
        val file = File.createTempFile("update-", "-" + info.url.substringAfterLast('/'))
        var percentage = -1
        connection.getInputStream().use { input ->
            file.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                var read = 0L
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    output.write(buffer, 0, count)
                    read += count
                    val now = if (total > 0) (read * 100 / total).toInt() else 0
                    if (now != percentage && now < 100) emit(DownloadProgress(now, false))
                    percentage = now
                }
            }
        }
        downloaded = file
        emit(DownloadProgress(100, true))
    }

    fun installAndRestart() {
        println("Update downloaded to ${downloaded?.path}; no installer can run here, so the program ends.")
        exitProcess(0)
    }

    /** "1.2.0" and "1.2.0-rc1" give [1, 2, 0]; anything not a dotted number gives null. */
    private fun versionNumbers(version: String): List<Int>? =
        version.substringBefore('-').split('.').map { it.toIntOrNull() ?: return null }

    private fun compareVersions(a: List<Int>, b: List<Int>): Int =
        (0 until maxOf(a.size, b.size)).map { a.getOrElse(it) { 0 }.compareTo(b.getOrElse(it) { 0 }) }.firstOrNull { it != 0 } ?: 0
}
