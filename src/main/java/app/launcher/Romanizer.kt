package app.launcher

import android.icu.lang.UScript
import android.icu.text.Transliterator
import android.os.LocaleList
import dralalio.launcher.util.SdkVersionFlags
import java.util.Locale

/** Gives the Latin letter that a non-Latin first character of a label files under in the alphabet. */
interface Romanizer {
    fun transliterate(c: String): String

    companion object {
        private var cached: Pair<LocaleListWrapper, Romanizer>? = null

        /** The romanizer for the device's locales (ICU's script transliterators come with Android 10), made again when they change. */
        val default: Romanizer
            @Synchronized get() {
                val locales = LocaleListWrapper.default
                cached?.let { if (it.first == locales) return it.second }
                val romanizer = if (SdkVersionFlags.isAtLeastAndroid10) LocaleTransliterator() else BasicTransliterator()
                cached = locales to romanizer
                return romanizer
            }
    }
}

/** Files every non-Latin character under '#'. */
internal abstract class Transliterable : Romanizer {
    override fun transliterate(c: String) = "#"
}

/** ICU's transliterator for a chain of transform ids. */
internal object ScriptTransliterator {
    fun create(id: String): Transliterator = Transliterator.getInstance(id)
}

internal fun LocaleList.toList(): List<Locale> = List(size()) { this[it] }

private fun Locale.writes(script: Int) = script in UScript.getCode(this)
internal val Locale.isArabic get() = writes(UScript.ARABIC)
internal val Locale.isHangul get() = writes(UScript.HANGUL)
internal val Locale.isCyrillic get() = writes(UScript.CYRILLIC)

internal fun String.codePointStringAt(index: Int) = String(Character.toChars(codePointAt(index)))
