/*
 * Clickable text span that opens the terms page in a custom tab when tapped, drawn in the accent
 * colour with faux bold.
 */
package app.launcher

import android.content.Context
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import androidx.core.content.ContextCompat
import dralalio.launcher.util.LinkOpener

class TermsLinkSpan(
        private val context: Context
) : ClickableSpan() {

    override fun onClick(widget: View) {
        LinkOpener.openCustomTab(context, "https://homescreen.example/tos")
    }

    override fun updateDrawState(ds: TextPaint) {
        // Because super is not called, ClickableSpan's default underline and link colour are not
        // applied.
        ds.color = ContextCompat.getColor(context, R.color.color_accent)
        ds.isFakeBoldText = true
    }
}
