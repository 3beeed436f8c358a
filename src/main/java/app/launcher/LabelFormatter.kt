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

    companion object {
        private val MARKS = Regex("\\p{Mn}+")
    }
}
