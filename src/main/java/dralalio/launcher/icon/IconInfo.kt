package dralalio.launcher.icon

class IconInfo(pack: IconPack, val resourceId: Int) {
    val packageName: String
    val resourceName: String

    init {
        packageName = pack.getPackageName()
        // Falls back to an empty name when the resource cannot be resolved
        resourceName = try {
            // A null resources object also yields an empty resourceName.
            pack.resources?.getResourceEntryName(resourceId)?: ""
        }catch (e: Exception) {
            ""
        }
    }
}
