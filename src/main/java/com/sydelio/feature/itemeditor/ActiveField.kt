/*
 * Six constants: five named fields plus NONE, declared in this order, which fixes each ordinal.
 */
package com.sydelio.feature.itemeditor

enum class ActiveField {
    GROSS, TARE, DEDUCTION, CONTAMINATION, PRICE, NONE
}
