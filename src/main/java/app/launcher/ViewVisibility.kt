/*
 * Maps a boolean to view visibility, picking between shown and removed or between hidden-in-layout
 * and shown.
 */
package app.launcher

import android.view.View

object ViewVisibility {
    fun setVisibleOrGone(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setInvisibleOrVisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.INVISIBLE else View.VISIBLE
    }
}
