package com.sydelio.data.database.cache.dao

import androidx.room3.RoomDatabase

public interface PictureDao

public class PictureDaoImpl(
  private val __db: RoomDatabase,
) : PictureDao {
  public companion object : NoTypeConverters()
}
