package app.launcher

/** The time at which an item was opened, handed from the open to the usage record. */
class MutableDelay {
    var timestamp: Long = 0L
}
