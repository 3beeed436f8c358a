package dralalio.launcher.widget

import android.view.ViewGroup
import app.launcher.BaseIconPreference
import app.launcher.ItemInfo2
import app.launcher.inflateView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent

/** A row of an app with its usage line under the label (the extended list layout). */
class UsageLimitViewHolder(component: LauncherComponent, listener: ItemInfo2, parent: ViewGroup) :
    BaseIconPreference(component, listener, parent.inflateView(R.layout.include_list_extended))
