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

    /** A stored icon to upload: the app's id, the icon's pack and resource, and the launcher's icon pack ([iconId]). */
    class IconKey(val position: Int, val packageName: String, val className: String?, val iconId: String)

    /** A stored icon and its colour. */
    class IconData(val data: ByteArray?, val hash: Int)
}
