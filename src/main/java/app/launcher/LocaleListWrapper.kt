/*
 * Wraps a LocaleList with an optional override locale and decides whether Japanese or Chinese
 * ranks ahead of the other among the user's languages. Equality, hashing and text use only the
 * list.
 */
package app.launcher

import android.os.LocaleList
import java.util.Locale

class LocaleListWrapper private constructor(
    val localeList: LocaleList,
    private val locale: Locale?
) {
    private val defaultLocale: Locale
        get() = locale ?: Locale.getDefault()

    val isJapaneseFirst: Boolean
        get() {
            // The default locale decides first; otherwise whichever of Japanese or Chinese comes
            // earlier in the list wins, e.g. [en, zh, ja] with an English default gives false.
            if (defaultLocale.isJapanese) return true
            for (i in 0 until localeList.size()) {
                val l = localeList[i]
                when {
                    l.isJapanese -> return true
                    l.isChinese -> return false
                    else -> Unit
                }
            }
            return false
        }

    val isChineseFirst: Boolean
        get() {
            if (defaultLocale.isChinese) return true
            for (i in 0 until localeList.size()) {
                val l = localeList[i]
                when {
                    l.isChinese -> return true
                    l.isJapanese -> return false
                    else -> Unit
                }
            }
            return false
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LocaleListWrapper) return false
        // The override locale is not compared.
        return localeList == other.localeList
    }

    override fun hashCode(): Int = localeList.hashCode()

    override fun toString(): String = localeList.toString()

    companion object {
        // Compares the language code only, so ja and ja-JP both match; null never does.
        private val Locale?.isJapanese: Boolean
            get() = this != null && "ja" == language
        private val Locale?.isChinese: Boolean
            get() = this != null && "zh" == language

        // Creates a new wrapper on each access with no override, so defaultLocale falls back to
        // Locale.getDefault().
        val default: LocaleListWrapper
            get() = LocaleListWrapper(LocaleList.getDefault(), null)
    }
}
