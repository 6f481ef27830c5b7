/*
 * Maps values between Kotlin types and SQLite columns for the DAOs. The nullable helpers turn null
 * into SQL NULL and back, and an address spans six consecutive columns. Uuids are stored as text
 * and instants as epoch milliseconds.
 */
package com.sydelio.data.database.cache.dao

import androidx.sqlite.SQLiteStatement
import com.sydelio.core.model.Address
import kotlin.time.Instant
import kotlin.uuid.Uuid

// Column helpers shared by the hand-written DAOs, as Room's generated code inlines them.

internal fun SQLiteStatement.bindNullableText(index: Int, value: String?) {
  if (value == null) bindNull(index) else bindText(index, value)
}

internal fun SQLiteStatement.bindNullableLong(index: Int, value: Long?) {
  if (value == null) bindNull(index) else bindLong(index, value)
}

internal fun SQLiteStatement.getNullableText(index: Int): String? =
    if (isNull(index)) null else getText(index)

/** Binds an embedded address to its six columns, from address1 at [index] to country. */
internal fun SQLiteStatement.bindAddress(index: Int, address: Address) {
  // Bind indexes are 1-based, so bindAddress(5, a) fills 5 to 10, and the caller's next column is
  // index + 6.
  bindText(index, address.address1)
  bindNullableText(index + 1, address.address2)
  bindText(index + 2, address.town)
  bindText(index + 3, address.region)
  bindText(index + 4, address.postcode)
  bindText(index + 5, address.country)
}

/**
 * Read indexes are 0-based, so the same address read from column 4 covers 4 to 9.
 */
internal fun SQLiteStatement.getAddress(index: Int): Address = Address(
  address1 = getText(index),
  address2 = getNullableText(index + 1),
  town = getText(index + 2),
  region = getText(index + 3),
  postcode = getText(index + 4),
  country = getText(index + 5),
)

internal fun SQLiteStatement.getNullableLong(index: Int): Long? =
    if (isNull(index)) null else getLong(index)

/**
 * Uuid.parse throws on text that is not a uuid, so these columns must hold only Uuid.toString
 * output.
 */
internal fun SQLiteStatement.getUuid(index: Int): Uuid = Uuid.parse(getText(index))

internal fun SQLiteStatement.getNullableUuid(index: Int): Uuid? = getNullableText(index)?.let(Uuid::parse)

internal fun SQLiteStatement.getInstant(index: Int): Instant = Instant.fromEpochMilliseconds(getLong(index))
