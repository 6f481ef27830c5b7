// Stand-in: the potassium updater is not served here. An update source on a web server; the system
// property `updates.url` replaces its base URL, so a run can point it at a local server.
package com.seanproctor.potassium.updater.source

import com.seanproctor.potassium.updater.UpdateInfo
import java.net.URI
import kotlinx.serialization.json.Json

class HttpUpdateSource(baseUrl: String) {
    private val baseUrl = System.getProperty("updates.url") ?: baseUrl

    private val json = Json { ignoreUnknownKeys = true }

    internal fun latest(channel: String): UpdateInfo =
        json.decodeFromString(URI("$baseUrl$channel.json").toURL().readText())
}
