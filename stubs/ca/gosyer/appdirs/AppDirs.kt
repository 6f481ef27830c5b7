// Stand-in: the appdirs library (ca.gosyer.appdirs) is not served here. It gives the per-user
// directories of an application: the XDG directories on Linux, the usual ones on macOS and Windows.
package ca.gosyer.appdirs

import java.io.File

class AppDirsOptions {
    var appName: String = ""
    var appAuthor: String = ""
}

class AppDirs(configure: (AppDirsOptions) -> Unit) {
    private val options = AppDirsOptions().apply(configure)
    private val home = System.getProperty("user.home")
    private val os = System.getProperty("os.name").lowercase()

    fun getUserDataDir(): String = dir("XDG_DATA_HOME", ".local/share", "Library/Application Support", "APPDATA")

    fun getUserConfigDir(): String = dir("XDG_CONFIG_HOME", ".config", "Library/Preferences", "APPDATA")

    fun getUserCacheDir(): String = dir("XDG_CACHE_HOME", ".cache", "Library/Caches", "LOCALAPPDATA", "Cache")

    fun getUserLogDir(): String = dir("XDG_STATE_HOME", ".local/state", "Library/Logs", "LOCALAPPDATA", "Logs")

    /** Linux: `$xdgVariable` or `~/linuxDefault`, then the app name; Windows adds the author. */
    private fun dir(xdgVariable: String, linuxDefault: String, macDir: String, windowsVariable: String, windowsLeaf: String = ""): String =
        when {
            "win" in os -> File(File(System.getenv(windowsVariable) ?: home, options.appAuthor), options.appName)
                .let { if (windowsLeaf.isEmpty()) it else File(it, windowsLeaf) }
            "mac" in os -> File(File(home, macDir), options.appName)
            else -> File(System.getenv(xdgVariable)?.takeIf { it.isNotEmpty() } ?: File(home, linuxDefault).path, options.appName)
        }.path
}
