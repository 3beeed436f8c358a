/*
 * Shared singleton NONE for the case of no icon pack. It has no context or resources and reports
 * "~none~" as its package name.
 */
package dralalio.launcher.icon

class NoIconPack private constructor() : BaseIconPack(null, null, noPackageName) {
    companion object {
        private const val noPackageName = "~none~"
        @JvmField
        val NONE = NoIconPack()
    }

    override fun getPackageName(): String {
        return noPackageName
    }
}
