/*
 * Keeps a process-wide time of the latest user input as a StateFlow, starting when the object is
 * first used. onActivity overwrites it with the current time, and collectors of lastActivity see
 * each new value.
 */
package com.sydelio.ui.common.activity

import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** When the user last pressed a key or used the mouse in the program. */
object UserActivity {
    private val last = MutableStateFlow(Clock.System.now())

    /**
     * Exposed read-only, so only onActivity can move the time.
     */
    val lastActivity: StateFlow<Instant> = last

    fun onActivity() {
        last.value = Clock.System.now()
    }
}
