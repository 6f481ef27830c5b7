package com.sydelio.data.repository.pricelist

import com.sydelio.data.repository.buyer.BuyerPage

/**
 * Maps the buyer price list and its price tiers and saves them to the cache store.
 */
class SyncPriceListLambda(
    private val source: BuyerPage,
    private val cacheProvider: CacheProvider,
) {
    suspend operator fun invoke() {
        // Fetched once, so items and tiers come from the same list.
        val list = source.fetchPriceList()
        val items = list.map { it.mapItem() }
        // If two items share an id, only the last one's tiers stay in the map.
        val tiersMap = list.associate { item ->
            item.id to item.priceTiers.map { it.mapTier() }
        }
        cacheProvider.cacheStore.save(items, tiersMap)
    }
}
