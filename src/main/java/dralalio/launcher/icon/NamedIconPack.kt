package dralalio.launcher.icon

import dralalio.launcher.purchase.ui.AppComponent

class NamedIconPack(private val packageName: String) : AppComponent() {
    override fun getPackageName(): String {
        return packageName
    }
}
