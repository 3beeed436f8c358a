package dralalio.launcher.shortcut

import android.content.ComponentName
import dralalio.launcher.core.CoreComponent

/**
 * App shortcuts before Android 7.1: the system has no shortcut API there, so apps publish none to
 * the launcher; the lists are empty.
 */
object UserProfiles {
    fun loadAll(core: CoreComponent): List<ShortcutInfo3> = emptyList()

    fun getShortcutsForUser(core: CoreComponent, component: ComponentName): List<ShortcutInfo3> = emptyList()
}
