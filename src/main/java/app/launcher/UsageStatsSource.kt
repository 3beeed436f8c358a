package app.launcher

/** The Oc table's dao (Room's `sessionDao`): one row each time an app or shortcut is opened. */
abstract class UsageStatsSource {
    /** An opening: when, and which item ([EntryKey.type] 0 an app, 2 a shortcut). */
    class Session(val launchTime: Long, val key: EntryKey, val flags: Int)

    /** The openings between [from] and [to], oldest first. */
    abstract fun getUsage(from: Long, to: Long): List<Session>

    /** Drops the openings of the given items. */
    abstract fun deleteSessions(keys: List<EntryKey>)

    abstract fun removeSession(itemId: Int, itemType: Int)

    abstract fun clear()

    /** Records one opening. */
    abstract fun addSession(session: Session)
}
