package dralalio.launcher.icon

class NoIconPack private constructor() : AppComponent() {
    companion object {
        private const val noPackageName = "~none~"
        @JvmField
        val NONE = NoIconPack()
    }

    override fun getPackageName(): String {
        return noPackageName
    }
}
