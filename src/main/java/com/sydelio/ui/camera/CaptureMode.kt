/*
 * Defines the two camera capture modes, trading image quality against speed.
 */
package com.sydelio.ui.camera

enum class CaptureMode { 
    /** 高画质 */
    BEST_QUALITY, 
    /** 极速优先 */
    LOWEST_LATENCY 
}
