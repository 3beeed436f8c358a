package app.launcher

/** The text that a screen shows above its rows or in place of them (its header, its empty state). */
data class ItemFlags(val text: CharSequence, val flags: Int = 0)
