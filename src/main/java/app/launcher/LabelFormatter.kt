package app.launcher

import dralalio.launcher.core.CoreComponent
import java.text.Normalizer
import java.util.Locale

/** Labels as search and the alphabet compare them: without accents and, unless asked not to, in lower case. */
class LabelFormatter(private val core: CoreComponent) {
    fun normalize(label: CharSequence, lowerCase: Boolean = true): String {
        val stripped = Normalizer.normalize(label, Normalizer.Form.NFD).replace(MARKS, "").trim()
        return if (lowerCase) stripped.lowercase(Locale.getDefault()) else stripped
    }

    /** A label as the lists show and sort it: without accents, in its own case. */
    fun shorten(label: CharSequence) = normalize(label, false)

    companion object {
        fun format(formatter: LabelFormatter, label: CharSequence) = formatter.shorten(label)

        private val MARKS = Regex("\\p{Mn}+")
    }
}
