/*
 * Scanner input sources, each paired with the text written into XML for it.
 */
package com.sydelio.hardware.scanner.escl

internal enum class EsclInputSource(val xml: String) {
    Platen("Platen"),
    Feeder("Feeder"),
}
