/*
 * Three justification choices held as plain constants, with no attached XML text.
 */
package com.sydelio.hardware.scanner.escl

internal enum class EsclJustification {
    Left,
    Center,
    Right;
}
