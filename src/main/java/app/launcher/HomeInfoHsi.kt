package app.launcher

import android.graphics.drawable.Drawable
import dralalio.launcher.core.LauncherComponent

/** A home-page row with a title and an icon, such as a hint (shown by [ItemAdapter.InfoViewHolder]). */
abstract class HomeInfoHsi(
    val core: LauncherComponent,
    position: Int,
    id: Long,
    private val title: CharSequence,
    private val icon: Drawable?
) : BlacklistEntry(core, position, id) {
    abstract val kind: HomeSectionType
    abstract val itemType: Int

    /** Hints sort among the home rows by their kind, then in the order of their [itemType]. */
    override fun type(): ClockType = ClockType.valueOf(kind.name)

    override fun index(): Int = itemType

    override fun bindHolder(holder: ItemAdapter.BaseViewHolder) {
        if (holder !is ItemAdapter.InfoViewHolder) return
        holder.headerTextViewInfo.text = title
        holder.iconImageView.setImageDrawable(icon)
    }
}
