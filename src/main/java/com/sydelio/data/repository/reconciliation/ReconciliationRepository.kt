/*
 * Keeps reconciliation snapshots in the cache database and offers a live view of one
 * reconciliation, mapped to models through ChangeFlow. A save happens in one immediate write
 * transaction. It writes the reconciliation row, resets the device's latest-revision metadata to
 * NIL, and upserts every entry. When the device is caught up, it also infers a net change and
 * records that change's revision as the latest. The inferred change goes to the ChangeDao store
 * only once the cache transaction has returned.
 */
package com.sydelio.data.repository.reconciliation

import androidx.room3.immediateTransaction
import androidx.room3.useWriterConnection
import com.sydelio.core.model.Change
import com.sydelio.core.model.ChangeRecord
import com.sydelio.core.model.ReconciliationEntry
import com.sydelio.core.model.ReconciliationId
import com.sydelio.core.model.ReconciliationItem
import com.sydelio.data.database.cache.CacheDatabase
import com.sydelio.data.database.cache.dao.CacheEntityDao
import com.sydelio.data.database.cache.dao.MetadataDao
import com.sydelio.data.database.cache.dao.ReconciliationDao
import com.sydelio.data.database.cache.model.ReconciliationEntity
import com.sydelio.data.database.persistent.dao.ChangeDao
import com.sydelio.domain.ReconciliationStore
import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

class ReconciliationRepository(
    private val reconciliationDao: ReconciliationDao,
    private val entityDao: CacheEntityDao,
    private val metadataDao: MetadataDao,
    private val persistentStore: ChangeDao,
    private val database: CacheDatabase,
) : ReconciliationStore {

    /**
     * While no row exists for id, this flow emits null.
     */
    override fun observeReconciliation(id: Uuid): Flow<ReconciliationItem?> =
        ChangeFlow(reconciliationDao.observe(id))

    override suspend fun saveReconciliation(
        deviceId: Uuid,
        sourceId: Uuid,
        entries: List<ReconciliationEntry>,
        changes: List<ChangeRecord>,
        revision: Long,
        label: String,
        ownerId: Uuid,
    ) {
        // Runs to completion even if the caller is cancelled.
        withContext(NonCancellable) {
            // Taken once before the transaction and stored as appStartedOn in epoch milliseconds.
            val startedAt = Clock.System.now()
            val reconciliationId = ReconciliationId()

            // The change found inside the transaction is stored only after it has committed.
            var change: Change? = null
            // An immediate transaction takes the write lock when it begins, so no other writer can
            // change the stored revision between the read below and the writes that follow.
            database.useWriterConnection { transactor ->
                transactor.immediateTransaction {
                    // A version 7 UUID is time-ordered, and it is stored as the row's
                    // latestChangeId.
                    val changeRevisionId = Uuid.generateV7()
                    reconciliationDao.upsert(
                        ReconciliationEntity(
                            id = reconciliationId,
                            deviceId = deviceId,
                            forwardBaseRevision = sourceId,
                            reverseBaseRevision = Uuid.NIL,
                            unmergedChanges = json.encodeToString(changes),
                            checksum = 0,
                            latestChangeId = changeRevisionId,
                            label = label,
                            appStartedOn = startedAt.toEpochMilliseconds(),
                            synchronized = 0,
                        ),
                    )
                    // Read before the reset below overwrites it.
                    val storedRevision = metadataDao.get(deviceId, latestRevisionKey)?.value
                    // If the device is not caught up, or no change is inferred, this NIL value is
                    // what remains after commit.
                    metadataDao.upsert(
                        MetadataEntity(
                            scope = deviceId,
                            key = latestRevisionKey,
                            value = Uuid.NIL.toString(),
                            updatedAt = Clock.System.now().toEpochMilliseconds(),
                        ),
                    )
                    // One timestamp is shared, so every entry from this save gets the same
                    // updatedAt.
                    val ts = Clock.System.now()
                    entries.forEach { (key, state) ->
                        entityDao.upsert(
                            EntityEntity(
                                key = key,
                                itemIds = state.itemIds.toIntArray(),
                                quantity = state.quantity,
                                revision = state.revision,
                                updatedAt = ts.toEpochMilliseconds(),
                            ),
                        )
                    }
                    // Caught up when revision is 0, or when the latest revision stored before this
                    // save equals sourceId.
                    val caughtUp = revision == 0L || storedRevision == sourceId.toString()
                    // For example, with revision 5 and a stored revision that differs from
                    // sourceId, inferNetChanges is not called and change stays null.
                    if (caughtUp) change = inferNetChanges(sourceId, entries, persistentStore, deviceId, revision)
                    // A second null check is needed because inferNetChanges may return null. A
                    // local var that is captured and reassigned in a lambda cannot be smart-cast,
                    // which is why the line below uses !!.
                    if (caughtUp && change != null) {
                        metadataDao.upsert(
                            MetadataEntity(
                                scope = deviceId,
                                key = latestRevisionKey,
                                value = change!!.revisionId.toString(),
                                updatedAt = Clock.System.now().toEpochMilliseconds(),
                            ),
                        )
                    }
                }
            }
            // If the transaction throws, the exception propagates before reaching this line, so a
            // rolled-back save stores no change.
            change?.let { persistentStore.upsert(ownerId, it) }
        }
    }
}
