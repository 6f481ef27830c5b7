/*
 * Builds the program's services and hands the same instance to every caller. Most are lazy, so a
 * database, the Supabase client or a repository is created only when first asked for, along with
 * whatever it depends on. The default locking of lazy builds each one only once, even under
 * concurrent first use. All background work of these services runs in the component's single
 * scope.
 */
package com.sydelio.desktop.di

import com.sydelio.core.common.file.FileStore
import com.sydelio.core.preference.Preferences
import com.sydelio.data.auth.AuthManager
import com.sydelio.data.database.cache.CacheDatabase
import com.sydelio.data.database.createAppDatabase
import com.sydelio.data.database.createCacheDatabase
import com.sydelio.data.database.persistent.AppDatabase
import com.sydelio.data.network.supabase.PictureRemote
import com.sydelio.data.network.supabase.RemoteSession
import com.sydelio.data.network.supabase.createSupabase
import com.sydelio.data.repository.SessionMonitor
import com.sydelio.data.repository.account.AccountRepository
import com.sydelio.data.repository.picture.OfflinePictureRepository
import com.sydelio.data.repository.picture.PicturePathProvider
import com.sydelio.data.repository.ticket.TicketRepository
import com.sydelio.desktop.AppPaths
import com.sydelio.desktop.DeeplinkManager
import com.sydelio.desktop.NotificationManager
import com.sydelio.desktop.UpdateManager
import com.sydelio.hardware.print.PrintService
import com.sydelio.hardware.print.PrinterRegistry
import com.sydelio.ui.common.util.SnackbarMessenger
import dev.zacsweers.metro.provider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

/**
 * The program's object graph, written by hand: each object is built once, on first use. The
 * Supabase project comes from SUPABASE_URL and SUPABASE_KEY, the device mode from DEVICE_MODE, all
 * read through [env].
 */
class AppComponent private constructor(
    private val paths: AppPaths,
    private val env: (String) -> String?,
) {
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others; the Default
     * dispatcher runs the scope's work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val supabase by lazy {
        // The variables are read on the first use of supabase, not in create. When one is missing,
        // that first use throws an IllegalStateException with the message below.
        createSupabase(
            checkNotNull(env("SUPABASE_URL")) { "Set SUPABASE_URL to the Supabase project's URL" },
            checkNotNull(env("SUPABASE_KEY")) { "Set SUPABASE_KEY to the Supabase project's key" },
        )
    }
    private val remoteSession by lazy { RemoteSession(supabase) }
    private val appDatabase by lazy { createAppDatabase(paths.dataDir) }
    private val cacheDatabase by lazy { createCacheDatabase(paths.cacheDir) }
    private val preferences by lazy { Preferences(appDatabase) }
    private val authManager by lazy { AuthManager(supabase) }
    private val sessionMonitor by lazy { SessionMonitor(authManager, scope) }
    /**
     * These three depend on nothing else, so they are built together with the component.
     */
    private val deeplinkManager = DeeplinkManager()
    private val snackbarMessenger = SnackbarMessenger()
    private val printerRegistry = PrinterRegistry()
    /**
     * Without the app.version system property the version is Development, and UpdateManager
     * records that name.
     */
    private val updateManager by lazy { UpdateManager(preferences, System.getProperty("app.version") ?: "Development", scope) }
    /**
     * sessionMonitor is the SignedInSource whose state starts and stops notification polling.
     */
    private val notificationManager by lazy { NotificationManager(authManager, sessionMonitor, remoteSession, scope) }
    /**
     * Cached picture files go under the cache directory and the FileStore under dataDir/files. The
     * first use of pictureLoader opens both databases.
     */
    private val pictureLoader by lazy {
        OfflinePictureRepository(
            cacheDatabase.pictureDao,
            PictureRemote(supabase, SystemFileSystem),
            PicturePathProvider(paths.cacheDir, SystemFileSystem),
            appDatabase.changeDao,
            SystemFileSystem,
            FileStore(Path(paths.dataDir, "files"), SystemFileSystem),
        )
    }
    private val ticketRepository by lazy { TicketRepository(cacheDatabase.ticketDao, remoteSession) }
    private val accountRepository by lazy {
        // The DAO and the session are wrapped in providers, so they are fetched only when the
        // factory asks for them. invoke runs once, because lazy holds its result.
        AccountRepository.Factory.create(provider { cacheDatabase.accountDao }, provider { remoteSession }).invoke()
    }
    /**
     * Printing resolves signature pictures through the same pictureLoader that the screens use.
     */
    private val printService by lazy { PrintService(printerRegistry, pictureLoader) }

    fun deeplinkManager(): DeeplinkManager = deeplinkManager
    fun updateManager(): UpdateManager = updateManager
    fun notificationManager(): NotificationManager = notificationManager
    fun snackbarMessenger(): SnackbarMessenger = snackbarMessenger
    fun preferences(): Preferences = preferences
    fun appDatabase(): AppDatabase = appDatabase
    fun cacheDatabase(): CacheDatabase = cacheDatabase
    fun printerRegistry(): PrinterRegistry = printerRegistry
    fun pictureLoader(): OfflinePictureRepository = pictureLoader
    /**
     * Read from the environment on every call, not cached.
     */
    fun deviceModeSetting(): String? = env("DEVICE_MODE")
    fun ticketRepository(): TicketRepository = ticketRepository
    fun accountRepository(): AccountRepository = accountRepository
    fun printService(): PrintService = printService
    fun authManager(): AuthManager = authManager
    fun sessionMonitor(): SessionMonitor = sessionMonitor

    companion object {
        /**
         * env defaults to the process environment; passing another function lets a caller supply
         * the settings.
         */
        fun create(paths: AppPaths, env: (String) -> String? = System::getenv): AppComponent = AppComponent(paths, env)
    }
}
