// Stand-in: fluid-currency (io.fluidsonic.currency) is not served here. An ISO 4217 currency code
// with the one member the program calls, parse.
package io.fluidsonic.currency

@JvmInline
value class CurrencyCode private constructor(val value: String) {
    override fun toString(): String = value

    companion object {
        /** Three latin letters, in any case; anything else throws. */
        fun parse(code: String): CurrencyCode {
            require(code.length == 3 && code.all { it in 'A'..'Z' || it in 'a'..'z' }) { "Invalid currency code: $code" }
            return CurrencyCode(code.uppercase())
        }
    }
}
