package app.launcher

import android.view.ViewGroup
import dralalio.launcher.core.LauncherComponent

/** A shortcut's tile: its icon over its label. */
class ShortcutTile(component: LauncherComponent, listener: ItemInfo2, parent: ViewGroup) :
    BaseIconPreference(component, listener, parent.inflateView(R.layout.include_checkable_tile))
