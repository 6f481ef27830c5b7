/*
 * Chooses the run environment from two settings and from whether the build is packaged, and gives
 * each environment a directory suffix.
 */
package com.sydelio.desktop

/** Which backend and data a run uses. */
enum class Environment { Development, Local, Production }

/** LOCAL set gives Local; else PRODUCTION set, or a packaged build, gives Production; else Development. */
fun resolveEnvironment(local: String?, production: String?, isPackaged: Boolean): Environment = when {
    // LOCAL wins over everything: with both LOCAL and PRODUCTION set, the result is Local.
    local != null -> Environment.Local
    production != null || isPackaged -> Environment.Production
    else -> Environment.Development
}

/** Appended to the app name, so that each environment has its own directories. */
fun Environment.suffix(): String = when (this) {
    Environment.Production -> ""
    Environment.Development -> "-dev"
    Environment.Local -> "-local"
}
