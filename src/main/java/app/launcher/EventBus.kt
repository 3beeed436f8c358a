package app.launcher

/** Holds the list entry that the user picked last, for the commands that act on it. */
class EventBus {
    var selected: BlacklistEntry? = null

    fun selectedEntry(): BlacklistEntry? = selected
}
