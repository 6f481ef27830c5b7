/*
 * Turns a cached price list row into the app's PriceList.
 */
package com.sydelio.data.repository.pricelist

import com.sydelio.core.model.PriceList
import com.sydelio.data.database.cache.model.PriceListEntity

fun PriceListEntity.toPriceList(): PriceList = PriceList(id = id, name = name)
