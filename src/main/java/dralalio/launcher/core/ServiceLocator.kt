/*
 * Extends FullCoreComponent with the launcher's managers, and each one is built with this locator.
 * Kotlin initializes the properties in declaration order. preferenceStore2 must exist before
 * AppManager and ShortcutManager receive it, and sesameManager before ShortcutManager. Reordering
 * them would pass a value that is not yet set. calendarManager and weatherFragment return the same
 * instances as controller2 and navigator.
 */
package dralalio.launcher.core

import app.launcher.AppManager
import app.launcher.CalendarManager
import app.launcher.ShortcutCallback
import app.launcher.UsageManager
import dralalio.launcher.sesame.SesameIntegration
import dralalio.launcher.shortcut.ShortcutManager
import weather.WeatherManager

open class ServiceLocator(args: LauncherComponent.Config) : FullCoreComponent(args) {
    val controller2: CalendarManager = CalendarManager(this)
    val navigator: WeatherManager = WeatherManager(this)
    val calendarManager get() = controller2
    val weatherFragment get() = navigator
    val mediator: UsageManager = UsageManager(this)

    val preferenceStore2: ShortcutCallback = ShortcutCallback(this)
    val appManager: AppManager = AppManager(this,preferenceStore2)

    val sesameManager = SesameIntegration(this, appManager)
    val shortcutManager = ShortcutManager(this,preferenceStore2,sesameManager)
}
