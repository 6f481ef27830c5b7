/*
 * Declares four connection state constants, with no data or behavior attached.
 */
package com.sydelio.hardware.signaturepad

enum class TabletConnection {
    None, Connecting, Connected, NotConnected
}
