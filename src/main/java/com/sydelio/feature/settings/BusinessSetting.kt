/*
 * Defines the fixed set of eight business setting kinds.
 */
package com.sydelio.feature.settings

/**
 * Declaration order sets each constant's ordinal and values() order.
 */
enum class BusinessSetting { ACCOUNT, USERS, MY_PROFILE, LOCATIONS, COMMODITIES, CATEGORIES, QUICK_WORDS, TILL_STATIONS }
