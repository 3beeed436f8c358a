package dralalio.launcher.icon

import app.launcher.EntryKey

/**
 * A row of the CustomIcon table: the icon that an icon pack's resource gives an item, kept for the
 * icon pack that the launcher uses ([launcherIconPack]) and the place among the suggestions.
 */
class CustomIcon(
    val key: EntryKey,
    var flags: Int,
    val iconPack: String,
    val resourceName: String?,
    val launcherIconPack: String,
    val suggestionIndex: Int,
    val version: Int
) {
    var data: ByteArray? = null
    var color: Int = 0

    /** The item that a stored icon belongs to, under the launcher's icon pack. */
    class IconKey(val key: EntryKey, val launcherIconPack: String)

    /** A stored icon and its colour. */
    class IconData(val data: ByteArray?, val hash: Int)
}
