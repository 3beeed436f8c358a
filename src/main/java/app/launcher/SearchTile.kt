/*
 * Preference-style row inflated from item_preference without attaching it to the parent, exposing
 * the preference_text view for callers to fill in as secondary text.
 */
package app.launcher

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import dralalio.launcher.core.LauncherComponent

class SearchTile(
    launcher: LauncherComponent,
    itemInfo: ItemInfo2,
    parent: ViewGroup,
    flag: Boolean
)
    : BaseIconPreference(
        launcher,
        itemInfo,
        LayoutInflater.from(parent.context).inflate(R.layout.item_preference, parent, false),
        true,
        flag
    )
{
    val secondaryTextView: TextView = itemView.findViewById(R.id.preference_text)
}
