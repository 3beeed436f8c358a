/*
 * Mutable record for a hidden app entry; reading key, name or content before it is assigned
 * throws.
 */
package app.launcher

class HiddenItem(
    var version: Int = 0,
    val packageName: String,
    val className: String,
    val user: Long,
    var flags: Int = 0,
    var offset: Int = 0,
    val timestamp: Long,
    var modified: Long,
    var created: Long,
    var expires: Long,
    var priority: Int = 0,
    var rank: Int,
    val count: Int = 0,
    var deadline: Long,
    val appFlags: Long = 0,
    val versionCode: Long = 0,
) {
    lateinit var key: String
    lateinit var name: String
    lateinit var content: ByteArray
    /**
     * Alias of content; both names share one array reference.
     */
    var iconBytes: ByteArray by this::content
    /**
     * Alias of offset; assigning either one changes both.
     */
    var iconHash: Int by this::offset
}
