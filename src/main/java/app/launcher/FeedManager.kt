package app.launcher

import dralalio.launcher.core.CoreComponent
import dralalio.launcher.core.DatabaseSnapshot
import dralalio.launcher.widget.ResizableWidgetCell
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keeps the root-level feeds in a section table, fills them from the stored groups when
 * constructed, builds deeper feeds on request, and passes workspace changes on to its feeds and
 * then to the registered change listeners.
 */
class FeedManager(
    val launcher: CoreComponent,
    val items: WorkspaceModel,
    database: DatabaseSnapshot
) : DataListener {

    /**
     * The slots are indexed by a root feed's index, and registerFeeds fills only those for level-0
     * Feed instances; stored entries at a position whose slot stays null are dropped during
     * loading.
     */
    val sections = arrayOfNulls<Feed>(12)
    /**
     * Each feed registered here gets removeItems for modified items before any change listener is
     * notified.
     */
    private val observers = mutableListOf<FeedBase>()

    // Root-level feeds (level 0), keyed by their section index
    val widgetFeed: WidgetFeed = WidgetFeed(this, items, launcher)
    val appsFeed: Feed = Feed(this, launcher, 6, 0)
    val recentFeed: Feed = Feed(this, launcher, 1, 0)
    val pinnedFeed: Feed = Feed(this, launcher, 4, 0)
    val suggestedFeed: Feed = Feed(this, launcher, 8, 0)
    val allFeed: Feed = Feed(this, launcher, 7, 0)
    val favoritesFeed: SingletonFeed = SingletonFeed(this, launcher, 5, 0)

    // The details menu's names for the feeds: favourites, hidden apps, suggestions
    val category get() = pinnedFeed
    val label get() = widgetFeed
    val suggestions get() = suggestedFeed

    /** The apps whose media controls show on the home page (section 10). */
    /** The ids of the recently installed apps (the recent feed), shown on the empty search page. */
    val recentItems: List<Int> get() = recentFeed.currentItems().map { it.info.id }

    /** The media player's app, picked in the media section. */
    val settingsStore get() = mediaControls
    /**
     * Property initializers and init blocks run in text order, so this feed is registered before
     * the init block registers the others.
     */
    val mediaControls: Feed = Feed(this, launcher, 10, 0).also { registerFeeds(it) }

    val changeListeners = mutableListOf<ItemListObserver>()

    init {
        // Registration must come before the loading loop below, since assignItems is reached only
        // through the filled sections slots.
        registerFeeds(widgetFeed, appsFeed, recentFeed, pinnedFeed, suggestedFeed, allFeed, favoritesFeed)

        recentFeed.setParentFeeds(listOf(allFeed, widgetFeed))
        pinnedFeed.setParentFeeds(listOf(allFeed))
        allFeed.setParentFeeds(listOf(recentFeed, pinnedFeed, widgetFeed))
        widgetFeed.setParentFeeds(mutableListOf(appsFeed))

        favoritesFeed.addListener(object : SingletonFeed.Listener {
            override fun onFeedChanged(id: Int, oldItem: ItemInfo?, newItem: ItemInfo?) {
                // The require throws IllegalArgumentException for any other id or a non-widget
                // item; a null newItem passes but adds nothing to the model.
                require(id == 5 && (newItem is ResizableWidgetCell || newItem == null))
                (newItem as ResizableWidgetCell?)?.let(items::addWidget)
            }
        })

        // Group the stored entries by their section position
        val buckets = arrayOfNulls<MutableList<ItemInfo>>(12)
        // Positions 12 and above fall outside the table and are skipped, and so are keys that
        // fetchItem cannot resolve.
        for (group in database.groups) {
            val position = group.position
            if (position < 12) {
                val item = items.fetchItem(group.key, false)
                if (item != null) {
                    // Buckets are created on first use, so two groups at position 4 give one list
                    // of two items, and every existing bucket is non-empty.
                    val bucket = buckets[position] ?: ArrayList<ItemInfo>().also { buckets[position] = it }
                    bucket.add(item)
                }
            }
        }

        buckets.forEachIndexed { index, list ->
            if (list != null) {
                sections[index]?.assignItems(list)
            }
        }

        // Because buckets are never empty, first() cannot throw here; any extra entries at
        // position 5 are ignored.
        buckets[5]?.let { list ->
            favoritesFeed.current = list.first()
        }

        // Listening starts only after loading, so no change arrives while the feeds are half
        // filled.
        items.addListener(this)
    }

    private fun registerFeeds(vararg feeds: FeedBase) {
        observers.addAll(feeds)
        feeds.forEach {
            if (it.level == 0 && it is Feed) {
                sections[it.index] = it
            }
        }
    }

    fun createFeed(feedId: Int, shallow: Boolean = true): Feed {
        // The feed id and level 2 act as the query key, matching the level of the feed built
        // below.
        val keys = launcher.database.saveDao().queryKeys(feedId, 2)
        val items = items.resolveItems(keys, shallow)
        return Feed(this, launcher, feedId, 2, items)
    }

    fun createItemFeed(item: ItemInfo, shallow: Boolean): Feed? {
        val info = item.info
        // Only entries of type 0 or 2 get a feed; any other type yields null without touching the
        // database.
        return if (info.type == 0 || info.type == 2) {
            val keys = launcher.database.saveDao().queryKeys(info.id, 1)
            val items = items.resolveItems(keys, shallow)
            Feed(this, launcher, info.id, 1, items)
        } else {
            null
        }
    }

    fun createFavoritesFeed(info: EntryKey, shallow: Boolean): SingletonFeed? {
        // When the flag is off, null is returned before any query runs.
        if (!FeatureFlags.favoritesEnabled) { return null }
        return if (info.type == 0 || info.type == 2) {
            val feed = SingletonFeed(this, launcher, info.id, 3)
            val keys = launcher.database.saveDao().queryKeys(feed.index, feed.level)
            // With no stored keys, current stays null.
            feed.current = items.resolveItems(keys, shallow).firstOrNull()
            feed
        } else {
            null
        }
    }

    fun addChangeListener(listener: ItemListObserver) {
        changeListeners.add(listener)
    }

    fun removeChangeListener(listener: ItemListObserver) {
        changeListeners.remove(listener)
    }

    fun onAppListChanged() {
        launcher.launch {
            // Sorting runs on the Default dispatcher, and the callback below runs after the result
            // comes back to the launcher's scope.
            val sorted = withContext(Dispatchers.Default) {
                items.invalidateSorted()
                items.getSortedItems()
            }
            // added and modified are empty, so the registered feeds get no removeItems call and
            // only the change listeners see the sorted list.
            onItemsChanged(emptyList(), sorted, emptyList())
        }
    }

    override fun onItemsChanged(added: List<ItemInfo>, removed: List<ItemInfo>, modified: List<ItemInfo>) {
        if (modified.isNotEmpty()) {
            observers.forEach { it.removeItems(modified, false) }
        }
        // Listeners are called in the order they were added, after the feeds have dropped the
        // modified items.
        changeListeners.forEach { it.onItemsChanged(added, removed, modified) }
    }
}
