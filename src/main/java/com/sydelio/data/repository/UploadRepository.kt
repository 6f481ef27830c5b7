/*
 * Tracks each lane's sync state in memory and merges it with the session's sync timestamps from
 * the cache database into a status list. Callers move a lane's state through the mark and set
 * methods or recordResult, and all of them write to the entries flow. Writes use atomic update, so
 * concurrent callers don't lose each other's changes. Separately, publishResult collects per-lane
 * change results, and their combined value is exposed as results.
 */
package com.sydelio.data.repository

import com.sydelio.core.model.ChangeState
import com.sydelio.core.model.RepoStatus
import com.sydelio.core.model.SyncState
import com.sydelio.data.database.cache.dao.CacheDatabase
import com.sydelio.domain.ResultSource
import dev.zacsweers.metro.Inject
import kotlin.time.Clock
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

@Inject
public class UploadRepository(
    lanes: Set<Lane>,
    private val database: CacheDatabase,
) : ResultSource {
    /**
     * Sorted once so every status list has a stable alphabetical order; for example, lanes named
     * "sync" and "media" always list "media" first.
     */
    private val laneNames: List<String> = lanes.map(Lane::name).sorted()
    private val entries = MutableStateFlow<Map<String, Entry>>(emptyMap())
    private val laneResults = MutableStateFlow<Map<UploadLane, ChangeState>>(emptyMap())
    /**
     * distinctUntilChanged suppresses a re-emission when a published lane change leaves the
     * composite unchanged.
     */
    override val results: Flow<ChangeState> = laneResults.map { it.composite }.distinctUntilChanged()

    /**
     * Re-emits whenever the in-memory entries or the session's database rows change; if two rows
     * share a lane name, associate keeps the last one.
     */
    public fun observeStatuses(sessionId: Uuid): Flow<List<RepoStatus>> =
        combine(
            entries,
            database.observeEntities(sessionId),
        ) { map, syncedAtEntries ->
            val syncedAtMap = syncedAtEntries.associate { it.laneName to it.syncedAt }
            // Only configured lanes appear, so entries under unknown names are dropped, and a lane
            // with no entry yet shows Idle with no completion time.
            laneNames.map { name ->
                val entry = map[name]
                RepoStatus(
                    repositoryOrTarget = name,
                    state = entry?.state ?: SyncState.Idle,
                    lastCompletedAt = entry?.lastCompletedAt,
                    syncedAt = syncedAtMap[name],
                )
            }
        }

    public fun markPending(laneName: String) {
        updateState(laneName, SyncState.Progress(0))
    }

    public fun setProgress(
        laneName: String,
        progress: Int,
    ) {
        updateState(laneName, SyncState.Progress(progress))
    }

    public fun markFailed(laneName: String) {
        updateState(laneName, SyncState.Failed)
    }

    public fun markCompleted(laneName: String) {
        updateState(laneName, SyncState.Idle)
    }

    public fun setError(
        laneName: String,
        message: String?,
        fromCache: Boolean,
    ) {
        updateState(laneName, SyncState.Error(message, fromCache))
    }

    public suspend fun recordResult(
        laneName: String,
        result: FetchResult,
    ) {
        when (result) {
            is FetchResult.Success -> {
                // Only a success stamps lastCompletedAt with the current time; markCompleted sets
                // Idle but keeps the previous timestamp.
                entries.update { current ->
                    current + (laneName to Entry(state = SyncState.Idle, lastCompletedAt = Clock.System.now()))
                }
            }

            is FetchResult.NetworkError -> {
                // A network error is reported as an error from the cache with no message.
                setError(laneName, message = null, fromCache = true)
            }

            is FetchResult.ServerError -> {
                val message = result.reason.resolve()
                setError(laneName, message, result.fromCache)
            }
        }
    }

    public fun publishResult(
        lane: UploadLane,
        change: ChangeState,
    ) {
        laneResults.update { it + (lane to change) }
    }

    private fun updateState(
        laneName: String,
        state: SyncState,
    ) {
        entries.update { current ->
            val existing = current[laneName]
            // Carries over the previous completion time, so a new Progress or Failed state doesn't
            // erase when the lane last finished.
            current + (laneName to Entry(state = state, lastCompletedAt = existing?.lastCompletedAt))
        }
    }

    private data class Entry(
        val state: SyncState,
        val lastCompletedAt: Instant?,
    )
}
