package app.launcher

/** An app's row of the App table as the app list reads it ([AbstractStorage.getAllLabels]). */
class AppInfo(
    val position: Int,
    val packageName: String,
    val className: String,
    val serialNumber: Long,
    val flags: Int,
    val lastUpdate: Long,
    val title: String,
    val label: String,
    val rank: Int
) {
    val appId: Int get() = position

    constructor(item: HiddenItem) : this(item.version, item.packageName, item.className, item.user,
        item.flags, item.modified, item.name, item.key, item.rank)
}
