package dralalio.launcher.icon

/**
 * Where the icon that the user chose for an app comes from: an icon pack ([NamedIconPack],
 * or a pack itself), one custom icon ([IconEntry]), or the app's own icon ([NoIconPack]).
 */
abstract class IconSource2 {
    abstract val label: String
}

/** The icon that an icon pack has for the app: the pack named by its package. */
typealias PackageIconSource = NamedIconPack
