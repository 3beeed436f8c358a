package app.launcher

/** Matches a search query against a label: at a word's start, ignoring case. */
object CalendarFilter {
    /** Where [query] starts a word of [label], or -1. */
    fun indexOf(label: CharSequence, query: String): Int {
        if (query.isEmpty()) return 0
        val text = label.toString()
        var from = 0
        while (true) {
            val i = text.indexOf(query, from, ignoreCase = true)
            if (i < 0) return -1
            if (i == 0 || !text[i - 1].isLetterOrDigit()) return i
            from = i + 1
        }
    }

    fun contains(label: CharSequence, query: String) = indexOf(label, query) >= 0
}
