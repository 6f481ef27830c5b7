package com.sydelio.core.preference

/**
 * Personal devices keep their user signed in; Shared ones sign out when left idle.
 */
enum class DeviceMode { Personal, Shared }

/** "shared" in any case gives Shared; anything else, or no setting, Personal. */
fun deviceModeOf(setting: String?): DeviceMode =
    if (setting.equals("shared", ignoreCase = true)) DeviceMode.Shared else DeviceMode.Personal
