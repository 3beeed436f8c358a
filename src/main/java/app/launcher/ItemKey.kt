package app.launcher

/** A package of one user, the user given by its serial number: the unit of package changes. */
data class ItemKey(val packageName: String, val serialNumber: Long)
