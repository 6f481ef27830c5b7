/*
 * Declares typed StringResource accessors for the design system's strings. Each accessor is built
 * lazily, on first use, from a key plus a byte range in one strings file. Callers reach them as
 * Res.string.name, and Compose resources reads the text from that range when it is shown.
 */
package com.sydelio.ui.designsystem.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * The design system's Compose resources, written as the Compose Gradle plugin would generate them:
 * each accessor points at its record (offset and size in bytes) in the strings file under
 * src/main/resources/composeResources.
 */
object Res {
    /**
     * An empty object that serves only as the receiver for the string extension properties below.
     */
    object string
}

/**
 * Every accessor reads from this one file path.
 */
private const val STRINGS = "composeResources/com.sydelio.ui.designsystem.resources/values/strings.commonMain.cvr"

/**
 * The id is the key prefixed with "string:", and the ResourceItem carries no qualifiers. Offset
 * and size must match the file exactly or the wrong bytes are read, so editing the file means
 * updating every accessor's numbers.
 */
@OptIn(InternalResourceApi::class)
private fun string(key: String, offset: Long, size: Long): StringResource =
    StringResource("string:$key", key, setOf(ResourceItem(setOf(), STRINGS, offset, size)))

/** "The account could not be saved" */
val Res.string.account_save_failed: StringResource by lazy { string("account_save_failed", 10, 67) }

/** "Account saved" */
val Res.string.account_saved: StringResource by lazy { string("account_saved", 78, 41) }

/** "Notification received" */
val Res.string.notification_received: StringResource by lazy { string("notification_received", 120, 57) }

/** "The ticket could not be printed" */
val Res.string.ticket_print_failed: StringResource by lazy { string("ticket_print_failed", 178, 71) }

/** "Ticket printed" */
val Res.string.ticket_printed: StringResource by lazy { string("ticket_printed", 250, 42) }
