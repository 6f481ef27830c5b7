package com.sydelio.data.repository.mapper

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.map
import co.touchlab.kermit.Logger
import com.sydelio.core.model.Change
import com.sydelio.core.model.Customer
import com.sydelio.core.model.CustomerSave
import com.sydelio.data.database.cache.dao.CustomerDao
import com.sydelio.data.database.cache.model.PopulatedCustomer
import com.sydelio.domain.ChangeLog
import com.sydelio.domain.CustomerRepository
import dev.zacsweers.metro.Inject
import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

@Inject
class OfflineCustomerRepository(
    private val database: CustomerDao,
    private val changeProcessor: ChangeLog
) : CustomerRepository {

    private val logger = Logger.withTag("OfflineCustomerRepository")

    override suspend fun findCustomer(uuid: Uuid): Customer? {
        return database.findCustomer(uuid)?.let { toDomain(it) }
    }

    override fun observeCustomer(uuid: Uuid): Flow<Customer?> {
        return database.observeCustomer(uuid)
            .map { customerEntity ->
                customerEntity?.let { toDomain(it) }
            }
    }

    /**
     * Pager calls the factory again for every new paging source it needs. The three patterns are
     * fixed here, so each new source reuses the same filter.
     */
    override fun pagedSearch(
        uuid: Uuid,
        query: String?,
        filterSalesmanId: Uuid?,
        pageSize: Int
    ): Flow<PagingData<Customer>> {
        // 1. Split into at most three words, each wrapped in % wildcards
        val words = query?.split(" ", limit = 3)
        // With limit = 3, any words after the second stay in the third piece: "ann lee smith jr"
        // gives w3 = "%smith jr%". A null query leaves all three patterns null. Two spaces in a
        // row produce an empty word, which becomes "%%".
        val w1 = words?.getOrNull(0)?.let { "%$it%" }
        val w2 = words?.getOrNull(1)?.let { "%$it%" }
        val w3 = words?.getOrNull(2)?.let { "%$it%" }

        logger.v { "Words: $w1 $w2 $w3" }

        // 2. Create Pager
        // Each new paging source comes from CustomerDao.pagedList(...)
        val pager = Pager(
            config = PagingConfig(pageSize = pageSize),
            pagingSourceFactory = {
                database.pagedList(
                    agentId = uuid,
                    w1 = w1,
                    w2 = w2,
                    w3 = w3,
                    filterSalesmanId = filterSalesmanId
                )
            }
        )

        // 3. Return mapped Flow
        return pager.flow.map { pagingData ->
            pagingData.map(::toDomain)
        }
    }

    override suspend fun searchByWords(
        uuid: Uuid,
        w1: String?,
        w2: String?,
        w3: String?
    ): List<Customer> {
        // The words are passed to the DAO exactly as given. Unlike pagedSearch, no % wildcards are
        // added, so the caller must include them if it wants partial matches.
        return database.search(uuid, w1, w2, w3).map { customerEntity ->
            toDomain(customerEntity)
        }
    }

    override suspend fun searchByName(uuid: Uuid, query: String): List<Customer> {
        // The query is wrapped as a contains pattern: "ann" becomes "%ann%".
        return database.searchName(uuid, "%$query%").map { customerEntity ->
            toDomain(customerEntity)
        }
    }

    override suspend fun saveCustomer(uuid: Uuid, customer: CustomerSave) {
        withContext(NonCancellable) {
            database.upsert(toEntity(customer))
            changeProcessor.record(
                Change.SaveCustomer(customer),
                uuid
            )
        }
    }

    override suspend fun deleteCustomer(uuid: Uuid, customerId: Uuid) {
        withContext(NonCancellable) {
            // The deletion time comes from Clock.System.now() when the change is recorded, not
            // from anything stored on the customer.
            database.delete(customerId)
            changeProcessor.record(
                Change.DeleteCustomer(customerId, Clock.System.now(), null),
                uuid
            )
        }
    }

    override suspend fun updatePriceList(
        customerId: Uuid,
        priceListId: Uuid,
        agentId: Uuid
    ) {
        withContext(NonCancellable) {
            // The local price-list change comes first. The ChangeLog entry is then filed under
            // agentId rather than under customerId.
            database.updatePriceList(customerId, priceListId)
            changeProcessor.record(
                Change.UpdateCustomerPriceList(
                    customerId,
                    priceListId,
                    null
                ),
                agentId
            )
        }
    }
}
