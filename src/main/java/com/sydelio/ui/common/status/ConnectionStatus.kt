/*
 * Defines six connection states, from loading through offline to unauthenticated.
 */
package com.sydelio.ui.common.status

enum class ConnectionStatus {
    LOADING,
    CONNECTED,
    CONNECTING,
    DISCONNECTED,
    OFFLINE,
    UNAUTHENTICATED,
}
