/*
 * Sets up logging and error reporting. setDebugLogging sets Kermit's global minimum severity.
 * initSentry starts Sentry with a DSN, a release name and proguardUuid. ErrorReporting adds a
 * hostname tag through Sentry's scope, so every report carries that tag.
 */
package com.sydelio.shared.diagnostics

import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity
import io.sentry.Sentry

/** Debug runs log from Debug up, others from Info up. */
fun setDebugLogging(debug: Boolean) {
    Logger.setMinSeverity(if (debug) Severity.Debug else Severity.Info)
}

/** Sends uncaught errors to Sentry; [proguardUuid] lets it deobfuscate stack traces. */
fun initSentry(dsn: String, release: String, proguardUuid: String?) {
    Sentry.init { options ->
        options.dsn = dsn
        options.release = release
        options.proguardUuid = proguardUuid
    }
}

object ErrorReporting {
    /** Tags every report with the machine it comes from. */
    fun setHostname(hostname: String) {
        Sentry.configureScope { it.setTag("hostname", hostname) }
    }
}
