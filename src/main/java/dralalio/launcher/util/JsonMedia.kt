package dralalio.launcher.util

import app.launcher.HttpMediaType

object JsonMedia {

    val jsonMediaType: HttpMediaType
        get() = JSON_MEDIA_TYPE

    private val JSON_MEDIA_TYPE: HttpMediaType = HttpMediaType.parse("application/json; charset=utf-8")

}
