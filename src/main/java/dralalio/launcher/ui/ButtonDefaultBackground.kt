package dralalio.launcher.ui

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan

/** The text of a dialog button: its title, and under it a smaller subtitle when there is one. */
object ButtonDefaultBackground {
    fun appendSubtitle(title: CharSequence, subtitle: CharSequence?): CharSequence {
        if (subtitle.isNullOrEmpty()) return title
        return SpannableStringBuilder(title).append('\n')
            .append(subtitle, RelativeSizeSpan(0.8f), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
