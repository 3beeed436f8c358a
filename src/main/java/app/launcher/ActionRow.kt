/*
 * Defines a clickable home-screen info row whose title, label and icon come from resources through
 * ItemHost's context. Clicks run the base handling, then the caller's callback, then report the
 * row's choice and action to analytics. Binding needs an InfoViewHolder and shows the label in its
 * action text. Rows are compared only by choice.
 */
package app.launcher

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent

/**
 * Default arguments are evaluated left to right, so title, label and icon are looked up from their
 * resource ids unless passed directly; icon stays null when iconRes is 0.
 */
class ActionRow(
        host: ItemHost,
        @StringRes titleRes: Int = 0,
        title: CharSequence = host.context.getString(titleRes),
        @StringRes labelRes: Int = R.string.details_open_details,
        private val label: CharSequence = host.context.getString(labelRes),
        @DrawableRes iconRes: Int = 0,
        icon: Drawable? = if (iconRes != 0) ContextCompat.getDrawable(host.context, iconRes) else null,
        override val kind: HomeSectionType = HomeSectionType.INFO,
        private val onClick: (ActionRow, View) -> Unit
) : HomeInfoHsi(
        host.core,
        3,
        ItemDefaults.defaultIcon(host.parent.first),
        title,
        icon
), ClickableItem {

    override fun onClick(holder: ItemAdapter.BaseViewHolder, view: View) {
        super.onClick(holder, view)
        onClick.invoke(this, view)
        // Report which choice and action were used
        core.analytics.refresh(choice, action)
    }

    /**
     * The view type is the choice's ordinal, so rows with the same choice share a view type.
     */
    override val itemType: Int
        get() = choice.ordinal

    val action: ShortcutResolver = host.parent.second

    val choice: Choice = host.parent.first

    override fun bindHolder(holder: ItemAdapter.BaseViewHolder) {
        super.bindHolder(holder)

        // Any other holder type throws IllegalArgumentException.
        require(holder is ItemAdapter.InfoViewHolder) { "Failed requirement for $holder" }

        holder.actionTextView.visibility = View.VISIBLE
        holder.actionTextView.text = label
    }

    /**
     * Two rows with the same choice are equal even if their titles or labels differ.
     */
    override fun equals(other: Any?): Boolean {
        return other is ActionRow &&
                other.choice == choice
    }

    override fun hashCode(): Int {
        return super.hashCode() * 31 + choice.ordinal
    }

    override fun toString(): String {
        return "BAnswzWOWg{" +
                "JAnswymkY=" + choice +
                '}'
    }

    /**
     * parent.first supplies the row's choice and parent.second its action.
     */
    class ItemHost(
            val core: LauncherComponent,
            val parent: PairHolder
    ) {
        val context: Context
            get() = core.context
    }
}
