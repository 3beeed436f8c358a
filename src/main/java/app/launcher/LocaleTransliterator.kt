/*
 * Turns a string into a short uppercase ASCII key by transliterating it with transform IDs. The
 * IDs are chosen once, when the object is created, from the device's locale list.
 */
package app.launcher

class LocaleTransliterator : Romanizer {
    private val converter = run {
        val localeWrapper = LocaleListWrapper.default
        val ids = buildList {
            // Only one of Japanese or Chinese adds IDs; each later script is added when any listed
            // locale matches.
            when {
                localeWrapper.isJapaneseFirst -> {
                    add("Hiragana-Latin")
                    add("Katakana-Latin")
                }
                localeWrapper.isChineseFirst ->
                    add("Han-Latin")
                else -> Unit
            }
            val localeList = localeWrapper.localeList.toList()
            if (localeList.any { it.isArabic })
                add("Arabic-Latin")
            if (localeList.any { it.isHangul })
                add("Hangul-Latin")
            if (localeList.any { it.isCyrillic })
                add("Cyrillic-Latin")
        }
        // With no script IDs the converter is null; a Japanese-only list yields "Hiragana-Latin;
        // Katakana-Latin; Latin-Ascii; Any-Upper".
        if (ids.isNotEmpty()) {
            ScriptTransliterator.create(
                buildList {
                    addAll(ids)
                    add("Latin-Ascii")
                    add("Any-Upper")
                }.joinToString("; ")
            )
        } else null
    }

    /**
     * Without a converter every input gives "#"; longer results are cut by codePointStringAt(0),
     * while empty ones pass through.
     */
    override fun transliterate(c: String): String =
        (converter?.transliterate(c) ?: "#")
            .run {
                if (length > 1) {
                    codePointStringAt(0)
                } else this
            }
}
