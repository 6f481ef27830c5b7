/*
 * Two stages in a private enum, so only code in this file can reference it.
 */
package com.sydelio.feature.itemeditor

private enum class DrillStage { Categories, Commodities }
