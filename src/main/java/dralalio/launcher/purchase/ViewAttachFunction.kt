package dralalio.launcher.purchase

import android.view.View

/**
 * Two-arg lambda that attaches the view to the item's onClick handler.
 */
object ViewAttachFunction : (View, ProLockedAdapter.ButtonItem) -> Unit {
    override fun invoke(view: View, item: ProLockedAdapter.ButtonItem) {
        // This replaces any click listener the view already has with the item's handler.
        item.onClick.attach(view)
    }
}

/** Makes the click handler [view]'s click listener. */
fun ((View) -> Unit).attach(view: View) = view.setOnClickListener(this)
