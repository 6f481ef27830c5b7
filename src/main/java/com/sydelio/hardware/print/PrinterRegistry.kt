/*
 * Defines a laid-out document, the driver interface that prints one, and a holder for the current
 * driver.
 */
package com.sydelio.hardware.print

import kotlinx.io.files.Path

/** A laid-out document: text lines, then an image when there is one. */
data class PrintDocument(
    val lines: List<String>,
    val image: Path?,
)

/** A printer the program can print on. [print] throws when the document could not be printed. */
fun interface PrinterDriver {
    fun print(document: PrintDocument)
}

/** Holds the printer that documents go to. */
class PrinterRegistry {
    /**
     * Volatile, so a driver registered on one thread is seen by print calls on the IO dispatcher.
     * Registering again replaces the previous driver.
     */
    @Volatile
    var driver: PrinterDriver? = null
        private set

    fun register(driver: PrinterDriver) {
        this.driver = driver
    }
}
