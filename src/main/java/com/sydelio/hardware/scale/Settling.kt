/*
 * Declares three states a scale reading can be in, with no behaviour of their own.
 */
package com.sydelio.hardware.scale

/**
 * Declaration order sets ordinals and compareTo: Confirming is 0, Moving 1, Settled 2.
 */
enum class Settling { Confirming, Moving, Settled }
