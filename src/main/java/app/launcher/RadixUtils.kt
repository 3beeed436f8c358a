/*
 * Character helpers for parsing numbers in a radix: digit lookup, radix range checking and a broad
 * whitespace test.
 */
package app.launcher

internal object RadixUtils {
    @JvmStatic
    fun digitOf(char: Char, radix: Int): Int {
        // Returns -1 when the character is not a digit in that radix.
        return Character.digit(char.code, radix)
    }

    @JvmStatic
    fun checkRadix(radix: Int): Int {
        kotlin.require(radix in 2..36) { "radix $radix was not in valid range ${2..36}" }
        return radix
    }

    @JvmStatic
    fun isWhitespaceChar(char: Char): Boolean {
        // Also counts Unicode space characters such as the no-break space, which isWhitespace
        // rejects.
        return Character.isWhitespace(char) || Character.isSpaceChar(char)
    }
}
