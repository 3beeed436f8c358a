package app.launcher

import android.view.ViewGroup
import dralalio.launcher.core.LauncherComponent

/** The empty row at the top of the app list that keeps the home page's favourites in view ([height] pixels). */
class AppListAdapter(launcher: LauncherComponent, private val height: Int) : BlacklistEntry(launcher, 1) {
    override fun bindHolder(holder: ItemAdapter.BaseViewHolder) {
        holder.itemView.layoutParams = (holder.itemView.layoutParams ?: ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height))
            .apply { this.height = this@AppListAdapter.height }
    }
}
