package app.launcher

import android.widget.TextView
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.scrollbar.ListItem

/** A list row that shows one [ItemInfo] (an app, a shortcut, a widget) with its icon and label. */
open class AppRow(
    launcher: LauncherComponent,
    position: Int,
    val entry: ItemInfo,
    id: Long = IdGenerator.nextId(),
    private val options: ListItem? = null
) : BlacklistEntry(launcher, position, id) {
    private var hideLabels = false

    fun setHideLabels(hide: Boolean) {
        hideLabels = hide
    }

    override fun getScrollbarState(): ListItem = options ?: entry.category

    override fun bindHolder(holder: ItemAdapter.BaseViewHolder) {
        (holder as? BaseIconPreference)?.let { entry.setImageAsync(it) }
        holder.itemView.findViewById<TextView>(R.id.header_name)?.text =
            if (hideLabels) "" else entry.getDisplayName()
    }
}
