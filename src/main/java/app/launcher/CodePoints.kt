/*
 * Helpers that extract the whole character starting at an index and test for ASCII capital
 * letters.
 */
package app.launcher

fun CharSequence.codePointAsString(index: Int): String {
    // Fewer than two chars remain, so no surrogate pair can fit.
    if (index + 2 > length) {
        return this[index].toString()
    }
    val codePoint = Character.codePointAt(this, index)

    if (Character.isBmpCodePoint(codePoint)) {
        return this[index].toString()
    }

    return StringBuilder(2)
        .append(Character.highSurrogate(codePoint))
        .append(Character.lowSurrogate(codePoint))
        .toString()
}

fun Char.isAsciiUpper(): Boolean {
    return 'A' <= this && 'Z' >= this
}
