/*
 * Declares a fixed set of three states, none of which marks success.
 */
package com.sydelio.feature.ticket

enum class AuthorityState { Idle, Acquiring, Failed }
