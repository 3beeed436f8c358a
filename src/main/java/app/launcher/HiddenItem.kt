package app.launcher

class HiddenItem(
    var version: Int = 0,
    val mimeType: String,
    val url: String,
    val size: Long,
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
) {
    lateinit var key: String
    lateinit var name: String
    lateinit var content: ByteArray
}
