// Stand-in: the served supabase-kt (3.7.0) has no RealtimeSystemPayload. This carries the fields of a
// realtime "system" message that the app reads: which extension sent it, its status and its message.
package io.github.jan.supabase.realtime

data class RealtimeSystemPayload(
    val extension: String,
    val status: String,
    val message: String,
)
