/*
 * Declares a file-private enum of six dialog states, including None.
 */
package com.sydelio.feature.till

private enum class Dialog { None, Open, Close, Reconcile, BankLoad, Payout }
