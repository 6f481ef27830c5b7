package com.sydelio.data.repository

import co.touchlab.kermit.Logger
import com.sydelio.core.model.EntityKeys
import com.sydelio.core.model.ErrorReason
import com.sydelio.data.database.persistent.dao.ChangeDao
import com.sydelio.domain.ChangeHandler
import com.sydelio.domain.RealtimeStatus
import dev.zacsweers.metro.Inject
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.realtime
import java.util.concurrent.CancellationException
import kotlin.time.TimeSource
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filterNot
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Manages real-time data synchronization subscriptions with Supabase.
 * 
 * This component sets up subscriptions to receive real-time updates and responds
 * appropriately based on network connectivity. It coordinates between Supabase
 * subscriptions and the sync system to provide consistent data updates.
 */
@Inject
class RealtimeRepository(
    private val sources: Set<Lane>,
    private val client: SupabaseClient,
    private val networkMonitor: ChangeHandler,
    private val changeDao: ChangeDao,
    private val syncStateStore: UploadRepository,
    private val dispatcher: CoroutineDispatcher
): RealtimeStatus {
    private val logger = Logger.withTag("SubscriptionManager")
    private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        logger.e("Uncaught subscription error", throwable)
    }
    private val _subscribed = MutableStateFlow(false)
    override val subscribed: Flow<Boolean> = _subscribed

    private val changeErrorClassifier = ChangeErrorClassifier()
    private val _connected = MutableStateFlow(false)
    override val connected: StateFlow<Boolean> = _connected

    /**
     * Establishes real-time subscriptions to receive database updates.
     * 
     * Sets up Supabase subscriptions for all data sources and initiates initial
     * data fetching. Monitors network connectivity and automatically reconnects
     * when connectivity is restored.
     */
    @OptIn(FlowPreview::class)
    override suspend fun subscribe(uuid: Uuid, onChangeError: (ErrorReason) -> Unit) = withContext(dispatcher) {
        // Monitor network connectivity with debouncing
        networkMonitor.isOnline.debounce {
            // Going online takes effect after 100 ms, but going offline only after 5 s. A shorter
            // drop never tears down the subscription: the online value that follows it is dropped
            // below while still connected, as collectLatest would cancel the running block.
            if (it) 100L else 5000L
        }.filterNot { it && _connected.value }.collectLatest {
            if (it) {
                try {
                    // Suspends until every child launched here ends. A failing child does not
                    // cancel its siblings, and the finally block runs only once the whole
                    // subscription is over.
                    supervisorScope {
                        val channel = client.channel("events")
                        // Listeners and collectors are attached before channel.subscribe(), so no
                        // event or status emitted during the subscribe is missed.
                        bindChannel(this, channel)
                        collectChanges(this, channel, uuid, onChangeError)
                        fetchOnStatus(this, channel, uuid, onChangeError)
                        channel.subscribe()
                        // Runs right after subscribe() returns, while the launched children keep
                        // this scope open.
                        _connected.value = true
                    }
                } catch (e: CancellationException) {
                    // Cancellation must propagate so collectLatest can stop this block when
                    // connectivity changes. Without the rethrow it would be caught below as an
                    // ordinary Exception.
                    throw e
                } catch (e: Exception) {
                    logger.e("subscription exception", e)
                    // Any failure of the subscription is reported like a network drop.
                    networkMonitor.onNetworkError()
                } finally {
                    logger.i("Disconnecting from realtime server")
                    _subscribed.value = false
                    _connected.value = false
                    // Runs on every exit path, including cancellation, after both flags are reset.
                    client.realtime.disconnect()
                }
            } else {
                logger.i("Not subscribing")
            }
        }
    }

    /**
     * Fetches data from a specific source and handles the result appropriately.
     * 
     * @param source The data source to fetch from
     * @param uuid User identifier for the fetch operation
     * @param onChangeError Callback for handling server errors
     * @param reason Description of why this fetch is happening (for logging)
     */
    private suspend fun fetchSource(
        source: Lane,
        uuid: Uuid,
        onChangeError: (ErrorReason) -> Unit,
        reason: String
    ) {
        val fetchResult = try {
            withContext(SourceFetchContext(source.name, syncStateStore)) {
                source.fetch(uuid)
            }
        } catch (cause: CancellationException) {
            // Cancellation still records the source as completed before it is rethrown.
            syncStateStore.markCompleted(source.name)
            throw cause
        } catch (cause: Exception) {
            // The failure message is stored, then rethrown so the launching coroutine sees it.
            syncStateStore.setError(source.name, cause.message, fromCache = true)
            throw cause
        }
        // Every result, including errors, is recorded before the outcome is handled below.
        syncStateStore.recordResult(source.name, fetchResult)

        when (fetchResult) {
            is FetchResult.Success -> Unit
            is FetchResult.NetworkError -> {
                logger.w("Network error fetching $reason for ${source.name}")
                networkMonitor.onNetworkError()
            }
            is FetchResult.ServerError -> {
                // Transient server errors follow the network-error path. Only non-transient ones
                // reach onChangeError.
                if (fetchResult.transient) {
                    // Treat transient server issues as network problems for retry logic
                    logger.w("Transient server error fetching $reason for ${source.name}; retrying")
                    networkMonitor.onNetworkError()
                } else {
                    logger.e("Server error fetching $reason for ${source.name}", fetchResult.reason.throwable)
                    onChangeError(fetchResult.reason)
                }
            }
        }
    }

    /**
     * Fetches initial data from all sources.
     * 
     * Called when a subscription is first established to ensure the app has
     * the latest data. Performs fetches in parallel for better performance.
     */
    private suspend fun fetchInitialChanges(uuid: Uuid, onChangeError: (ErrorReason) -> Unit) {
        FetchPacer.initialDelay()

        // Elapsed time is measured from after the initial delay and handed to remainingDelay.
        val start = TimeSource.Monotonic.markNow()

        // mapNotNull drops keys with no source name, and toSet removes duplicates. A source with
        // pending local changes is marked failed instead of fetched.
        val pendingSourceNames = changeDao.getPending().mapNotNull { EntityKeys.sourceName(it.entityKey) }.toSet()

        // Returns only after every launched fetch has finished. A failing fetch cancels no other
        // one and reaches exceptionHandler.
        supervisorScope {
            sources.forEach { source ->
                if (pendingSourceNames.contains(source.name)) {
                    logger.i("Skipping initial fetch for ${source.name} - pending changes exist")
                    syncStateStore.markFailed(source.name)
                } else {
                    launch(exceptionHandler) {
                        fetchSource(source, uuid, onChangeError, "initial")
                    }
                }
            }
        }

        FetchPacer.remainingDelay(start.elapsedNow())

        logger.d("Done fetching initial changes")
    }

    /**
     * Sets up listeners for data changes from Supabase.
     */
    private fun bindChannel(scope: CoroutineScope, channel: RealtimeChannel) {
        // The registration returns a lambda that removes the same listener again.
        subscribe(
            scope,
            channel.status,
            { listener ->
                val reference = channel.e().a(listener)
                { channel.e().a(reference) }
            },
            ::reportChangesError,
            { _subscribed.value = it },
            exceptionHandler
        )
    }

    private fun collectChanges(
        scope: CoroutineScope,
        channel: RealtimeChannel,
        uuid: Uuid,
        onChangeError: (ErrorReason) -> Unit
    ) {
        // Sources whose flowFor returns null get no collector.
        sources.forEach { source ->
            source.flowFor(channel, uuid)?.onEach { _ ->
                // Sources with pending local changes are not fetched
                val pendingSourceNames = changeDao.getPending().mapNotNull { EntityKeys.sourceName(it.entityKey) }.toSet()
                if (pendingSourceNames.contains(source.name)) {
                    logger.i("Skipping fetch for ${source.name} - pending changes exist")
                    syncStateStore.markFailed(source.name)
                } else {
                    logger.d("Found new elements for ${source.name}")
                    // A failed fetch is already recorded; it must not end this collector.
                    try {
                        fetchSource(
                            source,
                            uuid,
                            onChangeError,
                            "subscription data"
                        )
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        logger.e("Fetch failed for ${source.name}", e)
                    }
                }
            }?.launchIn(scope + exceptionHandler)
        }
    }

    private fun fetchOnStatus(
        scope: CoroutineScope,
        channel: RealtimeChannel,
        uuid: Uuid,
        onChangeError: (ErrorReason) -> Unit
    ) {
        scope.launch(exceptionHandler) {
            // A new status emission cancels an initial fetch still in progress and starts a fresh
            // one.
            channel.status.collectLatest {
                fetchInitialChanges(uuid, onChangeError)
            }
        }
    }

    /**
     * Handles errors from data change flows.
     */
    private fun reportChangesError(error: String) {
        val message = describeFailure(error)
        // The classifier only picks the log level. Both branches just log.
        if (changeErrorClassifier.isError(message)) {
            logger.e(message)
        } else {
            logger.w(message)
        }
    }
}
