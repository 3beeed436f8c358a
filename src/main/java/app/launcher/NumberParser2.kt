/*
 * Turns a string into a Double only when NumberValidator accepts it, and returns null on rejection
 * or NumberFormatException.
 */
package app.launcher

internal class NumberParser2 : StringConverter() {
    companion object {
        @JvmStatic
        fun parseDoubleOrNull(value: String): Double? = try {
            if (NumberValidator.matches(value)) value.toDouble() else null
        } catch (ignored: NumberFormatException) {
            // Malformed input yields null
            null
        }
    }
}
