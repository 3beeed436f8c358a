/*
 * An icon pack known only by its package name, with no context or resources.
 */
package dralalio.launcher.icon

class NamedIconPack(private val packageName: String) : BaseIconPack(null, null, packageName) {
    override fun getPackageName(): String {
        return packageName
    }
}
