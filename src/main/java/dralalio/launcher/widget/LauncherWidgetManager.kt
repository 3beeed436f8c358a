/*
 * Lists installed widget providers, narrowing the query to one package and user when a PackageUser
 * is given.
 */
package dralalio.launcher.widget

import android.appwidget.AppWidgetProviderInfo
import dralalio.launcher.core.LauncherComponent
import app.launcher.PackageUser

class LauncherWidgetManager(component: LauncherComponent) : WidgetManager(component) {

    override fun getInstalledProviders(packageUser: PackageUser?): List<AppWidgetProviderInfo> {
        return when (packageUser) {
            // A null package user defers entirely to the superclass implementation.
            null -> super.getInstalledProviders(null)
            else -> getAppWidgetManager().getInstalledProvidersForPackage(packageUser.packageName, packageUser.user)
        }
    }
}
