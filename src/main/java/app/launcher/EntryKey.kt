package app.launcher

/**
 * Identifies an item of the workspace: its [id] within its [type]
 * (0 app, 1 widget, 2 shortcut, 3 Sesame shortcut, 4 Sesame action, 5 shortcut config, 6 placeholder).
 */
data class EntryKey(val id: Int, val type: Int) {
    fun validate() {
        require(type in 0..6) { "Unknown item type $type" }
    }
}
