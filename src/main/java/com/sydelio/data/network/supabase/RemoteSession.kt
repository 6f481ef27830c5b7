/*
 * Reads and writes the account, ticket and notification tables through Postgrest. Each request is
 * wrapped by call, so errors come back as an ApiResult instead of an exception. Rows are filtered
 * by id or account_id given as strings.
 */
package com.sydelio.data.network.supabase

import com.sydelio.core.model.ApiResult
import com.sydelio.data.network.model.AccountDTO
import com.sydelio.data.network.model.AccountUpdateDTO
import com.sydelio.data.network.model.NotificationDTO
import com.sydelio.data.network.model.TicketDTO
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.exceptions.RestException
import io.github.jan.supabase.postgrest.from
import kotlin.coroutines.cancellation.CancellationException
import kotlin.uuid.Uuid

/**
 * The server's tables as the signed-in user reads and writes them.
 */
class RemoteSession(private val client: SupabaseClient) {
    suspend fun fetchAccount(id: Uuid): ApiResult<AccountDTO> = call {
        client.from("account").select { filter { eq("id", id.toString()) } }.decodeSingle()
    }

    /** Fails when the server changed no row. */
    suspend fun updateAccount(update: AccountUpdateDTO): ApiResult<Unit> = call {
        val updated = client.from("account").update(update) {
            // Asks the server to return the changed rows, so an empty list means the filter
            // matched nothing.
            select()
            filter { eq("id", update.id.toString()) }
        }.decodeList<AccountDTO>()
        // Thrown inside call, so it surfaces as an OutcomeFailure carrying this message.
        if (updated.isEmpty()) throw NoSuchElementException("No account ${update.id} was updated")
    }

    suspend fun fetchTickets(accountId: Uuid): ApiResult<List<TicketDTO>> = call {
        client.from("ticket").select { filter { eq("account_id", accountId.toString()) } }.decodeList()
    }

    /** The account's notifications whose id is above [after]. */
    suspend fun fetchNotifications(accountId: Uuid, after: Long): ApiResult<List<NotificationDTO>> = call {
        client.from("notification").select {
            filter {
                eq("account_id", accountId.toString())
                // The comparison is strict, so passing the largest id already seen returns only
                // newer rows: after = 41 yields 42 onward.
                gt("id", after)
            }
        }.decodeList()
    }
}

/** Runs a request; any failure but cancellation becomes an OutcomeFailure. */
internal suspend fun <T> call(request: suspend () -> T): ApiResult<T> =
    try {
        ApiResult.OutcomeSuccess(request())
    } catch (e: CancellationException) {
        // Rethrown so a cancelled coroutine stops instead of reporting a failure.
        throw e
    } catch (e: RestException) {
        // Keeps the HTTP status code; other exceptions carry only a message.
        ApiResult.OutcomeFailure(e.description ?: e.error, e.statusCode)
    } catch (e: Exception) {
        ApiResult.OutcomeFailure(e.message ?: e.toString())
    }
