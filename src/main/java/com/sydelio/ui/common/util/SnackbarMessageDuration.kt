package com.sydelio.ui.common.util

/**
 * How long a snackbar message stays visible.
 */
enum class SnackbarMessageDuration {
    /**
     * Entry names are PascalCase, so valueOf lookups must match this exact casing.
     */
    Short,
    Long,
    Indefinite,
}
