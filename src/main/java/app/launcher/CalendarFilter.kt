package app.launcher

/** How the search page matches a query in a label, ignoring case. */
object CalendarFilter {
    /** Where [query] first stands in [label], or -1: the search ranks its results by it. */
    fun indexOf(label: CharSequence, query: String): Int = label.toString().indexOf(query, ignoreCase = true)

    /** Whether [query] starts a word of [label]: a single letter matches only there. */
    fun contains(label: CharSequence, query: String): Boolean {
        val text = label.toString()
        var i = text.indexOf(query, ignoreCase = true)
        while (i >= 0) {
            if (i == 0 || !text[i - 1].isLetterOrDigit()) return true
            i = text.indexOf(query, i + 1, ignoreCase = true)
        }
        return false
    }
}
