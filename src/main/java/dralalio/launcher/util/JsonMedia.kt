/*
 * Exposes one shared OkHttp media type for UTF-8 JSON, parsed once at object initialization.
 */
package dralalio.launcher.util

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType

object JsonMedia {

    val jsonMediaType: MediaType
        get() = JSON_MEDIA_TYPE

    private val JSON_MEDIA_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()

}
