package app.launcher

/** Letters and names as the alphabet and the badges show them. */
object TextSearchUtils {
    /** The label's first letter or digit, upper-cased (a non-Latin one as the [Romanizer] gives it); null when it has none. */
    fun firstLetter(label: CharSequence?): Char? = label?.firstOrNull { it.isLetterOrDigit() }?.let {
        if (it < '\u0250') it.uppercaseChar() else Romanizer.default.transliterate(it.toString()).firstOrNull()
    }

    /** Whether [authority] belongs to [packageName] (is it, or one of its sub-authorities). */
    fun matchesPackage(authority: String?, packageName: String): Boolean =
        authority != null && (authority == packageName || authority.startsWith("$packageName."))
}
