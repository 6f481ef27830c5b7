/*
 * Passes snackbar messages through an unlimited channel: post enqueues them without suspending,
 * and the host reads them from messages.
 */
package com.sydelio.ui.common.util

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import org.jetbrains.compose.resources.StringResource

/** A message for the snackbar. */
data class SnackbarMessage(
    val text: StringResource,
    val duration: SnackbarMessageDuration,
)

/**
 * Carries messages from anywhere in the program to the snackbar host. Messages posted before the
 * host collects are kept, and each is shown once.
 */
class SnackbarMessenger {
    /**
     * UNLIMITED capacity means trySend is never refused for lack of room, so post works from
     * non-suspending code. receiveAsFlow hands each message to a single collector only.
     */
    private val channel = Channel<SnackbarMessage>(Channel.UNLIMITED)

    val messages: Flow<SnackbarMessage> = channel.receiveAsFlow()

    fun post(message: SnackbarMessage) {
        channel.trySend(message)
    }
}
