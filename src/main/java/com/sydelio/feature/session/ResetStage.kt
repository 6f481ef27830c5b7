/*
 * Holds the two reset stages in order, ENTER then CONFIRM; being private, the enum is visible only
 * within this file.
 */
package com.sydelio.feature.session

private enum class ResetStage { ENTER, CONFIRM }
