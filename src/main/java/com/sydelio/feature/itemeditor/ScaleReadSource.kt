/*
 * Three values: two section sources and Keyboard, with declaration order fixing their ordinals.
 */
package com.sydelio.feature.itemeditor

enum class ScaleReadSource { GrossSection, TareSection, Keyboard }
