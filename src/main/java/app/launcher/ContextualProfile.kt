/*
 * Holds one profile record and orders records by last trigger time, then by creation time.
 */
package app.launcher

data class ContextualProfile(
    var feedType: Int,
    val uuid: String?,
    val flags: Int,
    val creationTime: Long,
    val lastTriggerTime: Long,
) : Comparable<ContextualProfile> {
    override fun compareTo(other: ContextualProfile): Int {
        var r = lastTriggerTime.compareTo(other.lastTriggerTime)
        // Creation time only breaks ties, so profiles triggered at the same instant sort
        // earliest-created first.
        if (r == 0) r = creationTime.compareTo(other.creationTime)
        return r
    }

    override fun toString() =
        "ContextualProfileEntity(feedType=$feedType, uuid=$uuid, flags=$flags, creationTime=$creationTime, lastTriggerTime=$lastTriggerTime)"
}
