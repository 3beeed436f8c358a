package dralalio.launcher.icon

/**
 * Where the icon that the user chose for an app comes from: an icon pack ([PackageIconSource],
 * or a pack itself), one custom icon ([IconEntry]), or the app's own icon ([NoIconPack]).
 */
abstract class IconSource2 {
    abstract val label: String
}

/** The icon that the icon pack [packageName] has for the app. */
class PackageIconSource(val packageName: String) : IconSource2() {
    override val label: String get() = packageName
}
