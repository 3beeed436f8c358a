package app.launcher

import android.view.View

/** A list row that acts on a tap itself ([BlacklistEntry.handleTap] hands the tap on). */
interface ClickableItem {
    fun onClick(holder: ItemAdapter.BaseViewHolder, view: View)
}
