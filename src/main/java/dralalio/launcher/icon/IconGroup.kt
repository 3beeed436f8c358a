/*
 * Holds a mutable list of icons that addIcon appends to.
 */
package dralalio.launcher.icon

class IconGroup(name: String, val icons: MutableList<IconInfo> = ArrayList()) {

    fun addIcon(icon: IconInfo) {
        icons.add(icon)
    }
}
