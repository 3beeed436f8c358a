package dralalio.launcher.icon

class NamedIconPack(private val packageName: String) : AppComponent() {
    override fun getPackageName(): String {
        return packageName
    }
}
