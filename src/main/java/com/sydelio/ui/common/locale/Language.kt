package com.sydelio.ui.common.locale

/**
 * Supported app UI languages with their language tags; [SYSTEM] has no tag.
 */
enum class Language(val tag: String?) {
    /**
     * The only entry with a null tag, so code reading tag must handle null.
     */
    SYSTEM(null),
    ENGLISH("en"),
    SPANISH("es"),
}
