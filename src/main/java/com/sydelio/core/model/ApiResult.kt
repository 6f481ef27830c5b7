/*
 * Wraps a server call's outcome in three cases; map transforms only success data and lets the
 * other two pass as they are.
 */
package com.sydelio.core.model

/**
 * The outcome of a call to the server.
 */
sealed class ApiResult<out T> {
    data class OutcomeSuccess<out T>(val data: T) : ApiResult<T>()

    /** [code] is the HTTP status, when the server answered. */
    data class OutcomeFailure(val error: String, val code: Int? = null) : ApiResult<Nothing>()

    data object Unchanged : ApiResult<Nothing>()

    /** Transforms the data of a success; inline, so [transform] may suspend where the caller can. */
    inline fun <R> map(transform: (T) -> R): ApiResult<R> = when (this) {
        is OutcomeSuccess -> OutcomeSuccess(transform(data))
        is OutcomeFailure -> this
        /**
         * Failure and Unchanged hold no T, so as ApiResult<Nothing> they already fit ApiResult<R>
         * and return themselves.
         */
        Unchanged -> Unchanged
    }
}
