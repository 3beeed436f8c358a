/*
 * Pairs an icon source with its loaded drawable, labelled by the source's package name.
 */
package dralalio.launcher.icon

import android.graphics.drawable.Drawable

class IconEntry(push: IconInfo, set: Drawable?) : IconSource2() {
    val source = push
    val icon = set
    override val label = push.packageName
}
