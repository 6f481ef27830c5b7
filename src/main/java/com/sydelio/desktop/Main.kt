/*
 * Boots the desktop app. It installs a default uncaught-exception handler, puts the app's native
 * library directory on the library path, and resolves the environment and the per-user data,
 * cache, log and config directories. It then sets up logging and, outside debug builds, error
 * reporting. It builds the dependency component from those paths and starts deeplink handling,
 * single-instance forwarding, analytics, updates and notifications. Inside runBlocking it opens
 * both databases and reads the saved window settings before any UI exists. The Compose application
 * then shows the themed main window and an update dialog fed by a background check, and writes
 * window size and placement back to the same preference keys read at startup.
 */
package com.sydelio.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberDialogState
import androidx.compose.ui.window.rememberWindowState
import androidx.room3.useWriterConnection
import ca.gosyer.appdirs.AppDirs
import co.touchlab.kermit.Logger
import coil3.ImageLoader
import coil3.compose.setSingletonImageLoaderFactory
import coil3.network.ktor3.KtorNetworkFetcherFactory
import com.sydelio.core.preference.deviceModeOf
import com.sydelio.desktop.di.AppComponent
import com.sydelio.hardware.print.DesktopPrinterDriver
import com.sydelio.shared.App
import com.sydelio.shared.account.AccountScreen
import com.sydelio.shared.diagnostics.ErrorReporting
import com.sydelio.shared.diagnostics.initSentry
import com.sydelio.shared.diagnostics.setDebugLogging
import com.sydelio.shared.image.PictureFetcherFactory
import com.sydelio.shared.theme.SydeLioTheme
import com.sydelio.ui.common.activity.UserActivity
import com.sydelio.ui.common.util.SnackbarMessage
import com.sydelio.ui.common.util.SnackbarMessageDuration
import com.sydelio.ui.designsystem.components.LocalAppVersion
import com.sydelio.ui.designsystem.locals.LocalAppPaths
import com.sydelio.ui.designsystem.locals.LocalWindow
import com.sydelio.ui.designsystem.resources.Res
import com.sydelio.ui.designsystem.resources.notification_received
import com.seanproctor.potassium.updater.UpdateInfo
import com.seanproctor.potassium.updater.createUpdater
import com.seanproctor.potassium.updater.source.HttpUpdateSource
import java.awt.AWTEvent
import java.awt.Dimension
import java.awt.Toolkit
import java.io.File
import java.net.InetAddress
import java.util.Properties
import java.util.concurrent.CancellationException
import kotlin.concurrent.thread
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.io.files.Path

fun main(args: Array<String>) {
  // The handler only prints the thread name and stack trace to stderr, and flushes so the output
  // is not lost if the process ends right after.
  Thread.setDefaultUncaughtExceptionHandler { thread, e ->
    // Suppress CancellationExceptions — they're expected and don't indicate errors
    if (e is CancellationException) return@setDefaultUncaughtExceptionHandler

    System.err.println("Uncaught exception on thread \"${thread.name}\"")
    e.printStackTrace()
    System.err.flush()
  }

  // Set up the native library search path before anything loads native code.
  bootstrapNativeLibraryPath()
  // Preloading icons on a daemon thread overlaps it with the rest of startup and never keeps the
  // JVM alive after the windows close.
  thread(isDaemon = true, name = "preload-app-icons") {
    preloadAppIcons()
  }

  val baseName = "sydelio"
  // The version feeds the update check, the window title and the error-reporting release name, and
  // a hyphen in it selects the beta update channel below.
  val version = System.getProperty("app.version") ?: "Development"
  // jpackage sets this property only in packaged builds, so its presence serves as the packaged
  // flag passed to resolveEnvironment.
  val isPackaged = System.getProperty("jpackage.app-version") != null
  println("Starting Scrap Golem (version: $version)")

  Logger.d("JVM: ${System.getProperty("java.runtime.name")} ${System.getProperty("java.runtime.version")} (vendor: ${System.getProperty("java.vendor")}, home: ${System.getProperty("java.home")})")

  val env = resolveEnvironment(
    local = System.getenv("LOCAL"),
    production = System.getenv("PRODUCTION"),
    isPackaged = isPackaged,
  )
  // AppDirs derives all four user directories from appName, so the environment suffix gives each
  // environment its own directories and their data does not mix.
  val appName = baseName + env.suffix()

  val appDirs = AppDirs { opts ->
    opts.appName = appName
    opts.appAuthor = "SydeLio"
  }
  val paths = createAppPaths(
    environment = env,
    dataDir = Path(appDirs.getUserDataDir()),
    cacheDir = Path(appDirs.getUserCacheDir()),
    logDir = Path(appDirs.getUserLogDir()),
    configDir = Path(appDirs.getUserConfigDir()),
  )
  Logger.setTag("SydeLio")
  // Debug logging follows paths.isDebug, the same flag that skips error-reporting setup below.
  setDebugLogging(paths.isDebug)
  val logger = Logger.withTag("MainKt")

  // The release string embeds the runtime version so reports group by build; the ProGuard UUID is
  // null when its properties resource is missing or unreadable.
  if (!paths.isDebug) {
    initSentry(
      dsn = "https://PUBLIC_KEY@o0.ingest.sentry.io/0",
      release = "com.scraptickets.desktop@$version",
      proguardUuid = getProguardUuid()
    )

    ErrorReporting.setHostname(InetAddress.getLocalHost().hostName)
  }
  setupLogging()

  // Look for a deeplink passed via CLI args.
  val startupDeeplink = args.firstOrNull { it.startsWith("sydelio:") }
  setupDeeplinks(appDirs, startupDeeplink)

  // Everything after this point pulls its services from the component, so it must exist before the
  // single-instance listener, the startup deeplink and the update manager.
  val appComponent = AppComponent.create(paths)

  // Links forwarded by later launches go to the same deeplinkManager as the startup link, and this
  // listener is registered before the startup link is handled.
  SingleInstance.listen(appDirs) { appComponent.deeplinkManager().handle(it) }
  Analytics.start()
  startupDeeplink?.let { appComponent.deeplinkManager().handle(it) }
  appComponent.updateManager().start()
  // The listener does not read the notification; every notification only posts a long snackbar
  // with a fixed string.
  appComponent.notificationManager().setListener {
    appComponent.snackbarMessenger().post(
      SnackbarMessage(text = Res.string.notification_received, duration = SnackbarMessageDuration.Long)
    )
  }

  val prefs = appComponent.preferences()
  var width = 0
  var height = 0
  var fullscreen = false
  var betaChannel = false
  // runBlocking holds the main thread until both databases open and the preferences are read, so
  // the window opens with the saved size and placement rather than defaults.
  runBlocking {
    try {
      // Opening a writer connection on each database surfaces setup failures before the UI starts.
      appComponent.appDatabase().useWriterConnection { }
      appComponent.cacheDatabase().useWriterConnection { }
    } catch (e: Exception) {
      logger.e("DB init issue", e)
      // Rethrowing lets the failure leave runBlocking and main, so no UI starts on a database that
      // failed to open.
      throw e
    }
    // Sizes are stored as strings; a missing or non-numeric value falls back, e.g.
    // "abc".toIntOrNull() is null, so the window opens 800 wide.
    width = prefs.getString("width")?.toIntOrNull() ?: 800
    height = prefs.getString("height")?.toIntOrNull() ?: 600
    // String?.toBoolean is true only for "true" in any case, so a missing key gives false and a
    // floating window.
    fullscreen = prefs.getString("fullscreen").toBoolean()
    // first() takes the preference's current value, and == true treats a null value as false.
    betaChannel = prefs.observeBoolean("update_beta_channel").first() == true
  }

  logger.d("Initialized $version: launching application")

  val updater = createUpdater { config ->
    config.source(HttpUpdateSource("https://updates.example/releases/"))
    config.currentVersion(version)

    // The beta channel is used when the user opted in or the version has a hyphen, e.g.
    // "2.1.0-rc1". "Development" has none, so it stays on the default channel unless opted in.
    if (betaChannel || '-' in version) {
      config.channel("beta")
    }
  }

  // The mask covers key events and mouse press, release, click, enter and exit, but not mouse
  // motion. Each such event in any app window just reports activity to UserActivity.
  Toolkit.getDefaultToolkit().addAWTEventListener(
    { UserActivity.onActivity() },
    AWTEvent.KEY_EVENT_MASK or AWTEvent.MOUSE_EVENT_MASK
  )

  // The desktop printer driver is registered before the UI starts, so it is already in the
  // registry when the first screen loads.
  appComponent.printerRegistry().register(DesktopPrinterDriver())

  application {
    // These states live for the whole application composition. updateMeta and updateReady are set
    // together when a check finds an update, and updating disables both dialog buttons during a
    // download.
    var updateReady by remember { mutableStateOf(false) }
    var updateDialog by remember { mutableStateOf(false) }
    var updateMeta by remember { mutableStateOf<UpdateInfo?>(null) }
    var updatePercentage by remember { mutableStateOf(0) }
    var updating by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // The check runs once on the IO dispatcher. A null result leaves every state unchanged, and a
    // failure is only logged, so startup never waits on the update server.
    LaunchedEffect(Unit) {
      withContext(Dispatchers.IO) {
        try {
          updater.checkForUpdate()?.let { info ->
            updateMeta = info
            updateReady = true
            updateDialog = true
          }
        } catch (e: Exception) {
          logger.e("Update check failed", e)
        }
      }
    }

    // Coil asks fetcher factories in the order they were added, so the picture fetcher gets the
    // first chance at each request before the network fetcher.
    setSingletonImageLoaderFactory { context ->
      ImageLoader.Builder(context)
        .components {
          add(PictureFetcherFactory(appComponent.pictureLoader()))
          add(KtorNetworkFetcherFactory())
        }
        .build()
    }

    val windowPlacement = if (fullscreen) {
      WindowPlacement.Fullscreen
    } else {
      WindowPlacement.Floating
    }
    // The state is remembered, so the saved size and placement set only the first layout. Later
    // preference writes do not move the window.
    val windowState = rememberWindowState(
      placement = windowPlacement,
      width = width.dp,
      height = height.dp,
    )

    val title = "Scrap Golem - $version"
    SydeLioWindow(
      onCloseRequest = this::exitApplication,
      title = title,
      state = windowState,
    ) {
      SydeLioTheme(prefs) {
        val background = MaterialTheme.colorScheme.background
        // Copying the theme background into the AWT window makes areas Compose has not painted yet
        // match the theme. The effect reruns whenever the colour changes, e.g. on a theme switch.
        LaunchedEffect(background) {
          window.background = java.awt.Color(background.red, background.green, background.blue)
        }
        // The collector lives as long as the window content. Each non-null pending deeplink,
        // including one forwarded from another launch, brings the window to the front.
        LaunchedEffect(Unit) {
          appComponent.deeplinkManager().pendingDeeplink.filterNotNull().collect {
            window.toFront()
          }
        }

        val density = LocalDensity.current
        // The minimum is converted with the current density, e.g. at density 2.0 it becomes
        // 480×400 pixels.
        window.minimumSize = with(density) { Dimension(240.dp.roundToPx(), 200.dp.roundToPx()) }

        if (updateDialog) {
          SydeLioDialog(
            onCloseRequest = { updateDialog = false },
            title = "Scrap Golem update available",
            state = rememberDialogState(width = 400.dp, height = 300.dp),
          ) {
            LaunchedEffect(background) {
              window.background = java.awt.Color(background.red, background.green, background.blue)
            }
            Surface(modifier = Modifier.fillMaxSize()) {
              Column(modifier = Modifier.fillMaxSize().padding(8.dp)) {
                Text(text = "Current version: $version")
                Text(text = "Available version: ${updateMeta?.version ?: "unknown"}")
                Spacer(modifier = Modifier.weight(1f))
                Row(
                  modifier = Modifier.fillMaxWidth(),
                  horizontalArrangement = Arrangement.End,
                ) {
                  // "Later" only hides the dialog; updateMeta and updateReady stay set.
                  TextButton(onClick = { updateDialog = false }, enabled = !updating) {
                    Text(text = "Later")
                  }
                  Spacer(modifier = Modifier.width(8.dp))
                  TextButton(
                    onClick = onClick@{
                      val info = updateMeta ?: return@onClick
                      updating = true
                      // The download runs in the application-level scope, so closing the dialog
                      // does not cancel it.
                      scope.launch(Dispatchers.IO) {
                        try {
                          updater.download(info).collect { progress ->
                            updatePercentage = progress.percentage
                            // The button shows each reported percentage, and installation starts
                            // from the progress value marked complete.
                            if (progress.isComplete) updater.installAndRestart()
                          }
                        } catch (e: Throwable) {
                          logger.e("Update download failed", e)
                          // Resetting updating re-enables both buttons, so the user can retry or
                          // dismiss after a failed download.
                          updating = false
                        }
                      }
                    },
                    enabled = updateReady && !updating
                  ) {
                    Text(text = if (updating) "$updatePercentage%" else "Update")
                  }
                }
              }
            }
          }
        }
        // Window shortcuts are turned off while the update dialog is open.
        WindowShortcuts(prefs = prefs, enabled = !updateDialog)
        CompositionLocalProvider(
          LocalAppVersion provides version,
          LocalWindow provides window,
          LocalAppPaths provides paths,
        ) {
          // The device mode is derived once per component instance, not on every recomposition.
          val deviceMode = remember(appComponent) { deviceModeOf(appComponent.deviceModeSetting()) }
          App(appComponent, deviceMode) { userId, accountId ->
            AccountScreen(
              accountId = accountId,
              userId = userId,
              messenger = appComponent.snackbarMessenger(),
              ticketRepository = appComponent.ticketRepository(),
              accountRepository = appComponent.accountRepository(),
              printService = appComponent.printService(),
              pictureLoader = appComponent.pictureLoader(),
            )
          }
        }
        // Persist the window size and placement once they settle.
        LaunchedEffect(windowState) {
          // Only a size that stays unchanged for two seconds is written, so a drag-resize writes
          // once at the end. The dp value is truncated, e.g. 812.7 is stored as "812".
          snapshotFlow { windowState.size }
            .debounce(2.seconds)
            .onEach { size ->
              prefs.putString("width", size.width.value.toInt().toString())
              prefs.putString("height", size.height.value.toInt().toString())
            }
            .launchIn(this)
          // Only Fullscreen is stored as true; any other placement is saved as false and restores
          // as Floating.
          snapshotFlow { windowState.placement }
            .debounce(2.seconds)
            .onEach { placement ->
              prefs.putString("fullscreen", (placement == WindowPlacement.Fullscreen).toString())
            }
            .launchIn(this)
        }
      }
    }
  }
}

/**
 * Loads the ProGuard UUID that Sentry uses to deobfuscate stack traces from the resource file.
 */
private fun getProguardUuid(): String? {
  return try {
    // The empty object supplies a class to resolve the absolute resource path. A missing resource
    // gives a null stream, so the function returns null without reaching the catch.
    object{}::class.java.getResourceAsStream("/sentry_proguard_uuid.properties")?.use { inputStream ->
      val properties = Properties()
      properties.load(inputStream)
      properties.getProperty("io.sentry.ProguardUuids")
    }
  } catch (e: Exception) {
    Logger.e("Could not load Sentry meta data", e)

    // Returning null lets error reporting start without the UUID instead of failing startup.
    null
  }
}

/**
 * Prepends the native library directory to `java.library.path` and clears the
 * cached `sys_paths`/`usr_paths` fields in [ClassLoader] so the path is re-read.
 *
 * The directory comes from `compose.application.resources.dir`, or in a dev run from
 * [findDevAppResourcesDir]. Does nothing when neither yields a directory.
 */
private fun bootstrapNativeLibraryPath() {
  // Resolve the platform library directory.
  val libDir = System.getProperty("compose.application.resources.dir") ?: run {
    // Not a packaged build — fall back to the resources directory in the source tree.
    findDevAppResourcesDir() ?: return
  }

  // Register the library directory so System.loadLibrary() can find our native libraries.
  val existingPath = System.getProperty("java.library.path", "")
  // Prepending gives the app's directory precedence over existing entries, e.g. "/opt/app/lib"
  // before "/usr/lib" gives "/opt/app/lib:/usr/lib" on Linux.
  System.setProperty(
    "java.library.path",
    if (existingPath.isEmpty()) libDir
    else "$libDir${File.pathSeparator}$existingPath"
  )

  // Clearing the cached sys_paths and usr_paths fields makes the JVM re-compute them
  // from java.library.path on the next loadLibrary() call.
  for (fieldName in listOf("sys_paths", "usr_paths")) {
    try {
      val field = ClassLoader::class.java.getDeclaredField(fieldName)
      field.isAccessible = true
      field.set(null, null)
    } catch (_: Throwable) {
      // Field absent on this JDK version or blocked by module system — safe to ignore.
    }
  }

  // The same directory is also published under smj.dllpath for code that reads that property.
  System.setProperty("smj.dllpath", libDir)
}

/**
 * Returns the `desktopApp/appResources/<os>-<arch>` directory for Linux and Windows on
 * arm64 or x64, or `null` for other platforms or when the directory does not exist.
 */
private fun findDevAppResourcesDir(): String? {
  // Lowercasing makes the matches case-insensitive, e.g. "Windows 11" with arch "amd64" gives
  // windows-x64. macOS and other systems return null.
  val os = System.getProperty("os.name").lowercase()
  val arch = System.getProperty("os.arch").lowercase()
  val platform = when {
    os.contains("linux") -> "linux"
    os.contains("windows") -> "windows"
    else -> return null
  }
  val cpuDir = when {
    arch.contains("aarch64") || arch.contains("arm64") -> "arm64"
    arch.contains("amd64") || arch.contains("x86_64") -> "x64"
    else -> return null
  }
  // The relative path resolves against the process working directory, so the directory is only
  // found when the app is launched from there.
  val dir = File("desktopApp/appResources/$platform-$cpuDir")
  return if (dir.exists()) dir.absolutePath else null
}
