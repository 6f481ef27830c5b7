/*
 * Reuses the GROSS, TARE and NONE names from ActiveField, but is a separate type.
 */
package com.sydelio.feature.itemeditor

enum class PackageActiveField { GROSS, TARE, NONE }
