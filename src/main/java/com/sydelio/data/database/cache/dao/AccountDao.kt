package com.sydelio.data.database.cache.dao

import androidx.room3.RoomDatabase

public interface AccountDao

public class AccountDaoImpl(
  private val __db: RoomDatabase,
) : AccountDao {
  public companion object : NoTypeConverters()
}
