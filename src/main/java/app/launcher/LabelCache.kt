package app.launcher

/** The first start's order of apps: the default apps ([app.ActivityKeys]) first, in their order. */
class LabelCache(private val items: List<ComponentKey>) {
    /** The app's priority: higher for an earlier default app, 0 for the others. */
    fun lookupCount(item: ComponentKey, flags: Long, systemApp: Boolean): Int {
        val index = items.indexOf(item)
        return if (index < 0) 0 else items.size - index
    }
}
