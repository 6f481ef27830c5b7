package com.sydelio.data.database.cache.dao

import androidx.room3.RoomDatabase

public interface TicketDao

public class TicketDaoImpl(
  private val __db: RoomDatabase,
) : TicketDao {
  public companion object : NoTypeConverters()
}
