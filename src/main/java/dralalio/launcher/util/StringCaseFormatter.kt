/*
 * Turns snake, kebab, dotted or camel-case identifiers into space-separated words, upper-casing
 * the first letter of each word and lower-casing the rest.
 */
package dralalio.launcher.util

object StringCaseFormatter {

    fun spaceWords(sequence: CharSequence, splitCamel: Boolean): CharSequence {
        val out = StringBuilder(sequence.length + 1)

        var capitalize = true
        var lastDigit = false
        // Camel splitting is skipped when the text has no lower-case letters, so "HTTP_PORT"
        // becomes "Http Port" instead of one word per letter.
        val splitCamelEnabled = splitCamel && sequence.any { c -> c.isLetter() && c.isLowerCase() }
        for (c in sequence) {
            if (c.isDigit()) {
                // A digit after letters starts a new word, so "v2" becomes "V 2", but a digit
                // right after another digit adds no space.
                if (!capitalize && !lastDigit)
                    out.append(' ')
                out.append(c)
                lastDigit = true
            } else {
                if ((c == '_') || (c == '-') || (c == '.') || (c == ' ')) {
                    // Runs of separators collapse into a single space, and leading separators add
                    // nothing because capitalize starts true. A trailing separator still leaves a
                    // trailing space.
                    if (!capitalize) {
                        out.append(' ')
                        capitalize = true
                    }
                } else {
                    if (splitCamelEnabled) {
                        if (!capitalize && c.isUpperCase()) {
                            out.append(' ')
                            capitalize = true
                        }
                    }

                    out.append(if (capitalize) c.uppercaseChar() else c.lowercaseChar())
                    capitalize = false
                }
            }
        }

        return out
    }
}
