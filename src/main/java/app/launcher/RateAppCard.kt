/*
 * Search card that shows a rate-app title and icon; tapping it opens a market search for appInfo's
 * current query.
 */
package app.launcher

import android.net.Uri
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.util.LinkOpener

class RateAppCard(component: LauncherComponent, private val appInfo: SearchScreen) :
    BlacklistEntry(component, 22, 25769803780L) {
    private val title = component.context.resources.getString(R.string.rate_app)
    private val icon = IconDrawable(component.context)
    fun openMarket(view: View) {
        // The query is URI-encoded so spaces or & stay inside the q parameter.
        LinkOpener.openUrl(
            context,
            "market://search?q=${Uri.encode(appInfo.query)}",
            view
        )
    }

    /**
     * Opens the market link, then returns true to report the tap as handled.
     */
    override fun handleTap(holder: ItemAdapter.BaseViewHolder, itemView: View) = true.also { openMarket(itemView) }

    override fun bindHolder(holder: ItemAdapter.BaseViewHolder) {
        // Only SearchTile holders carry the views set below; any other holder throws.
        if (holder !is SearchTile) throw IllegalArgumentException("Failed requirement for $holder")
        holder.secondaryTextView.text = title
        holder.secondaryTextView.visibility = View.VISIBLE
        holder.headerTextView.visibility = View.GONE
        holder.iconImageView?.setImageDrawable(icon)
    }
}
