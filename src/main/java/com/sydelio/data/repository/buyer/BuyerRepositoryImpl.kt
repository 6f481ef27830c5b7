/*
 * Reads buyers from the cache DAO as single lookups, observed flows or paged streams, mapping each
 * row through toModel. A save writes the entity to the cache and then records a SaveBuyer change
 * in the change log under the given account.
 */
package com.sydelio.data.repository.buyer

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.map
import com.sydelio.core.model.Buyer
import com.sydelio.core.model.BuyerSave
import com.sydelio.core.model.Change
import com.sydelio.data.database.cache.dao.BuyerCacheDao
import com.sydelio.domain.BuyerRepository
import com.sydelio.domain.ChangeLog
import dev.zacsweers.metro.Inject
import kotlin.uuid.Uuid
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

@Inject
class BuyerRepositoryImpl(
    private val cacheDao: BuyerCacheDao,
    private val changeLog: ChangeLog,
) : BuyerRepository {

    override suspend fun getBuyer(uuid: Uuid): Buyer? {
        return cacheDao.getBuyer(uuid)?.let(::toModel)
    }

    /**
     * A null emission stays null and only present rows go through toModel, so the flow can emit
     * null.
     */
    override fun observeBuyer(uuid: Uuid): Flow<Buyer?> {
        return cacheDao.observeBuyer(uuid).map { it?.let(::toModel) }
    }

    /**
     * The pager calls the factory for a fresh DAO paging source on each refresh, and every loaded
     * item is mapped through toModel.
     */
    override fun getPages(accountId: Uuid, pageSize: Int): Flow<PagingData<Buyer>> {
        return Pager(
            config = PagingConfig(pageSize = pageSize),
            pagingSourceFactory = {
                cacheDao.pagingSource(accountId)
            },
        ).flow.map { it.map(::toModel) }
    }

    override suspend fun saveBuyer(accountId: Uuid, save: BuyerSave) {
        // The save and its change record complete even if the caller is cancelled.
        withContext(NonCancellable) {
            // The insert runs first, so if it throws, no change is recorded.
            cacheDao.insert(toEntity(save))
            changeLog.record(Change.SaveBuyer(save), accountId)
        }
    }
}
