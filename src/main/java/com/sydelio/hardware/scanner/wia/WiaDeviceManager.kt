/*
 * Declares the WIA device manager as a JNA COM interface with registerEvent and unregisterEvent;
 * extending IConnectionPoint lets callers attach event listeners.
 */
package com.sydelio.hardware.scanner.wia

import com.sun.jna.platform.win32.COM.util.IConnectionPoint
import com.sun.jna.platform.win32.COM.util.annotation.ComMethod

@com.sun.jna.platform.win32.COM.util.annotation.ComObject(progId = "WIA.DeviceManager")
internal interface WiaDeviceManager : IConnectionPoint {
    @ComMethod(name = "RegisterEvent")
    fun registerEvent(eventId: String, deviceId: String)

    @ComMethod(name = "UnregisterEvent")
    fun unregisterEvent(eventId: String?, deviceId: String?)
}
