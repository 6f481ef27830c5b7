/*
 * Pulls one page of buyers for a company from the remote source, stores it in the local cache and
 * reports how far the sync got. The result carries the page size and the last row's modifiedAt and
 * id, which match the modifiedAfter and lastId inputs of a following call. The cache write goes
 * through a CacheMutex when the coroutine context holds one; otherwise it is timed for any
 * LatencyTimer found there.
 */
package com.sydelio.data.repository.buyer

import com.sydelio.core.common.util.UuidParser
import com.sydelio.core.model.ApiResult
import com.sydelio.data.database.cache.dao.BuyerCacheDao
import com.sydelio.data.database.cache.dao.CacheDatabase
import com.sydelio.data.network.supabase.BuyerRemoteSource
import com.sydelio.data.repository.CacheMutex
import com.sydelio.data.repository.LatencyTimer
import com.sydelio.data.repository.SyncRepository
import com.sydelio.data.repository.SyncResult
import com.sydelio.data.repository.page.BuyerPage
import dev.zacsweers.metro.Inject
import kotlin.coroutines.coroutineContext
import kotlin.time.Instant
import kotlin.time.TimeSource
import kotlin.uuid.Uuid

class BuyerRepository @Inject constructor(
    private val cacheDao: BuyerCacheDao,
    private val remoteSource: BuyerRemoteSource,
    cacheDb: CacheDatabase
) : SyncRepository(cacheDb) {
    override val tableName = "buyer"

    override suspend fun fetchBuyers(
        companyID: Uuid,
        modifiedAfter: Instant?,
        lastId: String?
    ): SyncResult {
        // A null lastId means no cursor; a non-null one is parsed into a Uuid before it reaches
        // the remote source.
        val cursorId = lastId?.let { UuidParser.parse(it) }

        // An empty page gives size 0 with null modifiedAt and lastId, since lastOrNull finds no
        // row.
        return remoteSource
            .fetchPage(companyID, modifiedAfter, cursorId, pageSize)
            .map { dtos ->
                BuyerPage(
                    buyers     = dtos.map { toEntity(it) },
                    modifiedAt = dtos.lastOrNull()?.modifiedAt,
                    lastId     = dtos.lastOrNull()?.id,
                    size       = dtos.size
                )
            }.let { result ->
                when (result) {
                    is ApiResult.OutcomeSuccess -> {
                        val page  = result.data
                        val mutex = coroutineContext[CacheMutex]

                        // Save under the shared cache lock when the caller provides one
                        if (mutex != null) {
                            mutex.withLock { cacheDao.save(page.buyers) }
                            SyncResult.Success(page.size, page.modifiedAt, page.lastId?.toString())
                        } else {
                            // Save latency is recorded only on this unlocked path; the locked path
                            // records none.
                            val timer = coroutineContext[LatencyTimer]

                            val start = TimeSource.Monotonic.markNow()

                            cacheDao.save(page.buyers)

                            timer?.record(start.elapsedNow())
                            SyncResult.Success(page.size, page.modifiedAt, page.lastId?.toString())
                        }
                    }
                    // Nothing is saved, so the cache stays as it was.
                    ApiResult.Unchanged             -> SyncResult.Skipped
                    is ApiResult.OutcomeFailure     -> SyncResult.Failure(result.error, result.code)
                }
            }
    }
}
