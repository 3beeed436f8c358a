package app.launcher

/**
 * The hints that the home page shows: each a [Choice] with the [ShortcutResolver] that decides
 * whether it shows and builds its row. The hints shown are checked again each time the launcher
 * comes back on screen.
 */
class Analytics(registry: ListenerRegistry) {
    interface Listener {
        fun onHintAdded(entry: PairHolder)

        fun onArtworkRemoved(entry: PairHolder)
    }

    private val active = LinkedHashMap<Choice, PairHolder>()
    private var host: Listener? = null

    init {
        registry.addListener(object : ScrollbarCallback {
            override fun setTimeout(milliseconds: Long) {
                active.values.toList().forEach { refresh(it.first, it.second) }
            }
        })
    }

    /** The home page that shows the hints, or null while none does. */
    fun setHost(host: Listener?) {
        this.host = host
    }

    fun activeHints(): List<PairHolder> = active.values.toList()

    /** Shows or withdraws the hint for [choice] as [resolver] answers now. */
    fun refresh(choice: Choice, resolver: ShortcutResolver) {
        val current = active[choice]
        if (resolver.matches(choice)) {
            if (current == null) {
                val entry = PairHolder(choice, resolver)
                active[choice] = entry
                host?.onHintAdded(entry)
            }
        } else if (current != null) {
            active.remove(choice)
            host?.onArtworkRemoved(current)
        }
    }
}
