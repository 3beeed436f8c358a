package app.launcher

import dralalio.launcher.savesystem.Database

/** The contextual profiles that an automation app (Tasker, Locale plug-ins) switches, and their apps' feeds. */
class ContextualProfiles(private val db: Database) {
    fun saveDao() = db.saveDao()

    fun load(uuid: String): ContextualProfile? = db.saveDao().getTask(uuid)

    /** The profile's feed id: its stored row's, or a new row's. */
    fun computeFeedType(profile: ContextualProfile): Long =
        profile.uuid?.let { db.saveDao().getTask(it) }?.feedType?.toLong() ?: db.saveDao().insertTask(profile)

    /** The profile of feed [feedType] changed now. */
    fun updateFeedType(feedType: Int, type: Int) = db.saveDao().touchTask(feedType, System.currentTimeMillis())

    /** The profile [uuid] is to be triggered again: its trigger time resets. */
    fun scheduleUpdate(uuid: String?) {
        uuid?.let { db.saveDao().getTask(it) }?.let { db.saveDao().touchTask(it.feedType, 0L) }
    }
}
