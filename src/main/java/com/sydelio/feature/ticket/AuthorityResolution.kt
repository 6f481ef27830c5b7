/*
 * Declares a fixed set of three resolution choices for the ticket package.
 */
package com.sydelio.feature.ticket

enum class AuthorityResolution { Retry, Cancel, Override }
