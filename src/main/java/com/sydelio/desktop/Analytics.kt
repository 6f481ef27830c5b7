/*
 * Records program events as log lines tagged Analytics; start logs the app_start event.
 */
package com.sydelio.desktop

import co.touchlab.kermit.Logger

/**
 * Stand-in for an analytics service, which is not rebuilt here: each event is one local log line.
 */
object Analytics {
    private val logger = Logger.withTag("Analytics")

    fun start() {
        logger.i("app_start")
    }
}
