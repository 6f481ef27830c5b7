/*
 * Prints a PrintDocument as a single page on the system's default printer through java.awt.print.
 */
package com.sydelio.hardware.print

import java.awt.Graphics2D
import java.awt.print.PageFormat
import java.awt.print.Printable
import java.awt.print.PrinterException
import java.awt.print.PrinterJob
import java.io.File
import javax.imageio.ImageIO
import javax.print.PrintServiceLookup

/**
 * Prints with java.awt.print on the system's default printer, one page: the lines, then the image.
 */
class DesktopPrinterDriver : PrinterDriver {
    override fun print(document: PrintDocument) {
        // With no default printer, it fails with PrinterException before any job starts.
        val service = PrintServiceLookup.lookupDefaultPrintService() ?: throw PrinterException("No default printer")
        // The image is read before printing starts. A file that ImageIO cannot read gives null,
        // and the page then has text only.
        val image = document.image?.let { ImageIO.read(File(it.toString())) }
        val job = PrinterJob.getPrinterJob()
        job.printService = service
        job.setPrintable { graphics, format: PageFormat, page ->
            if (page > 0) return@setPrintable Printable.NO_SUCH_PAGE
            val g = graphics as Graphics2D
            g.translate(format.imageableX, format.imageableY)
            val lineHeight = g.fontMetrics.height
            // drawString places the baseline at y, so line i sits at lineHeight*(i+1) and the
            // first line is not cut off at the top. The image starts one line below the last line:
            // 5 lines of height 15 put its top at 90.
            document.lines.forEachIndexed { index, line -> g.drawString(line, 0, lineHeight * (index + 1)) }
            image?.let { g.drawImage(it, 0, lineHeight * (document.lines.size + 1), null) }
            Printable.PAGE_EXISTS
        }
        job.print()
    }
}
