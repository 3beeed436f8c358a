package dralalio.launcher.shortcut

/**
 * A row of the Shortcut table: an app's pinned or published shortcut, a legacy (intent) shortcut
 * or a call action, with its label, the letter it files under and its icon.
 */
class ShortcutEntity(
    var id: Int = 0,
    var packageName: String,
    var className: String? = null,
    var user: Long,
    var shortcutId: String,
    var launchIntents: String = "",
    var categories: String = "",
    var label: String,
    var originalLabel: String? = null,
    var normalizedLabel: String = label,
    var flags: Int = 0,
    var icon: ByteArray? = null,
    var iconColor: Int = 0,
    var originalIcon: ByteArray? = null,
    var originalIconColor: Int = 0,
    var timeStamp: Long = 0,
    var type: Int = 0,
    var fallbackAppId: Int = 0,
    var appId: Int = 0,
    var usage: Int = 0,
    var iconRes: String? = null,
    var longLabel: String? = null,
    var rank: Int = 0
)
