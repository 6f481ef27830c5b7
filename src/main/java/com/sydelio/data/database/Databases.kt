package com.sydelio.data.database

import androidx.room3.Room
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import com.sydelio.data.database.cache.CacheDatabase
import com.sydelio.data.database.cache.CacheDatabase_Impl
import com.sydelio.data.database.persistent.AppDatabase
import com.sydelio.data.database.persistent.AppDatabase_Impl
import kotlinx.coroutines.Dispatchers
import kotlinx.io.files.Path

/** The cache database, in a file under [cacheDir]. */
fun createCacheDatabase(cacheDir: Path): CacheDatabase =
    Room.databaseBuilder(Path(cacheDir, "cache.db").toString()) { CacheDatabase_Impl() }
        .setDriver(BundledSQLiteDriver())
        .setQueryCoroutineContext(Dispatchers.IO)
        .build()

/** The device's own database, in a file under [dataDir]. */
fun createAppDatabase(dataDir: Path): AppDatabase =
    Room.databaseBuilder(Path(dataDir, "app.db").toString()) { AppDatabase_Impl() }
        .setDriver(BundledSQLiteDriver())
        .setQueryCoroutineContext(Dispatchers.IO)
        .build()
