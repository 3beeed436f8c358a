package app.launcher

/** The Oc table's dao (Room's `sessionDao`): one row each time an app or shortcut is opened. */
abstract class UsageStatsSource {
    /** An opening: when, and which item ([EntryKey.type] 0 an app, 2 a shortcut). */
    class Session(val launchTime: Long, val key: EntryKey, val flags: Int) {
        val timestamp get() = launchTime
    }

    /** One item's openings in a period: [component] is the first of them. */
    class AppUsage(val component: Session, val count: Int)

    /** The openings between [from] and [to], oldest first. */
    abstract fun getUsage(from: Long, to: Long): List<Session>

    /** Drops the openings of the given items. */
    abstract fun deleteSessions(keys: List<EntryKey>)

    abstract fun removeSession(itemId: Int, itemType: Int)

    abstract fun clear()

    fun appCount(from: Long, to: Long) = getUsage(from, to).size

    fun firstStat(from: Long, to: Long) = getUsage(from, to).firstOrNull()

    fun lastStat(from: Long, to: Long) = getUsage(from, to).lastOrNull()

    /** The items opened in a period, the most opened first. */
    fun appUsage(from: Long, to: Long) =
        getUsage(from, to).groupBy { it.key }.values.map { AppUsage(it.first(), it.size) }.sortedByDescending { it.count }

    /** Records one opening. */
    abstract fun addSession(session: Session)
}
