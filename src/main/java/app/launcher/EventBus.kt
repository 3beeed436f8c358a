package app.launcher

/** Holds the entry that the user picked last (long-pressed), for the commands that act on it. */
class EventBus {
    var selected: ListItem? = null

    fun selectedEntry(): ListItem? = selected
}
