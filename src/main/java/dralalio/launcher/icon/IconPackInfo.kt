/*
 * Describes an icon pack by package name and label. Both may be null.
 */
package dralalio.launcher.icon

data class IconPackInfo(
     val packageName: String?,
     val label: String?,
     val isProOnly: Boolean = false
)
