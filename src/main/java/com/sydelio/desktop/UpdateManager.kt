/*
 * Stores the running version and logs when it differs from the version stored by an earlier run.
 */
package com.sydelio.desktop

import co.touchlab.kermit.Logger
import com.sydelio.core.preference.Preferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Keeps the running version under the preference `app_version`, logging when it changed. */
class UpdateManager(
    private val prefs: Preferences,
    private val version: String,
    private val scope: CoroutineScope,
) {
    fun start() {
        scope.launch {
            // On the first run nothing is stored yet, so the log reports a change from null and
            // the version is written.
            val previous = prefs.getString("app_version")
            if (previous != version) {
                Logger.withTag("UpdateManager").i("Version changed from $previous to $version")
                prefs.putString("app_version", version)
            }
        }
    }
}
