/*
 * Exposes the current signed-in state as a StateFlow for observers to follow.
 */
package com.sydelio.domain

import kotlinx.coroutines.flow.StateFlow

/**
 * Whether a user is signed in now.
 */
interface SignedInSource {
    val signedIn: StateFlow<Boolean>
}
