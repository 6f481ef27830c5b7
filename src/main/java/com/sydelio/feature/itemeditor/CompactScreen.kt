/*
 * Three screen values in a private enum, visible only within this file under Kotlin rules.
 */
package com.sydelio.feature.itemeditor

private enum class CompactScreen { Categories, Commodities, Search }
