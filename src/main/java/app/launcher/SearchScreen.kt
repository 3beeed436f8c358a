/*
 * Builds the rows of the search page from the current query. setQuery saves the old query and
 * calls ensureLoaded. An empty query gives recent, hidden and quick-search shortcut rows. Any
 * other query is matched off the main thread through HsiListUpdateContinuation and
 * buildSearchItems. Results that Sesame delivers to onComplete are kept in lastResults and cause
 * another rebuild. In every list, only the first row added after the header can get the
 * open-hotkey highlight.
 */
package app.launcher

import android.text.TextUtils
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.sesame.SesameShortcutInfo
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import ninja.sesame.lib.bridge.v1.SearchResults
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.SuggestOnComplete

class SearchScreen(
    launcherComponent: LauncherComponent,
    parentScreen: AbstractLauncherItem
) : AbstractLauncherItem(launcherComponent, PageType.SEARCH, arrayOf(9), parentScreen), SuggestOnComplete {
    /**
     * Orders matches by the position where the query was found, lowest first. A match at index 0
     * sorts ahead of one at index 3.
     */
    class RankedMatch(val appInfo: ItemInfo, private val index: Int) : Comparable<RankedMatch> {
        override fun compareTo(other: RankedMatch) = index - other.index
    }

    internal val headerItem = AppListAdapter(launcherComponent, 0)
    val normalizer = LabelFormatter(launcherComponent)
    /**
     * Holds the query from before the last edit, so the debounce can tell whether exactly one
     * character was just typed.
     */
    private var previousQuery = ""
    /**
     * The JVM accessors are renamed to queryText so they do not clash in signature with the
     * explicit getQuery and setQuery below.
     */
    @get:JvmName("queryText") @set:JvmName("queryText")
    var query = ""
    internal var lastResults: SearchResults? = null
    internal val dataSource = launcherComponent.shareModel

    override val flags: ItemFlags get() = ItemFlags(query)

    fun getQuery(): String = query

    /** The rows are built again for the new query. */
    private fun scheduleUpdate() {
        ensureLoaded()
    }

    private fun refreshResults() = scheduleUpdate()

    /**
     * The old query must be saved before it is overwritten, or the length difference used by the
     * debounce would always be zero.
     */
    fun setQuery(str: String) {
        previousQuery = query
        query = str
        scheduleUpdate()
    }

    override fun onComplete(results: SearchResults) {
        val prev = lastResults
        // Results are accepted when none are stored yet, or when they have a higher iter and a
        // different queryTerm. For example, with iter 3 "ma" stored, iter 4 "map" replaces it, but
        // iter 4 "ma" is ignored.
        if (prev == null || (prev.iter < results.iter && prev.queryTerm != results.queryTerm)) {
            lastResults = results
            refreshResults()
        }
    }

    /**
     * The event is logged only when a query was typed. Both fields are then reset together, so the
     * next keystroke is not counted as a one-character addition.
     */
    override fun clearNeedsRefresh() {
        super.clearNeedsRefresh()
        if (!TextUtils.isEmpty(query)) {
            launcher.eventLogger.logEvent("search_query")
        }
        query = ""
        previousQuery = query
    }

    override suspend fun updateHsiListAndScrollbarAsync() {
        val queryRef = AtomicReference<String?>(query)
        if (query.isEmpty()) {
            getEmptyQueryHsiList()?.let { items -> updateItems(items) }
        } else {
            val len = query.length
            // Debounce single-character additions to longer queries, except at power-of-two lengths
            if (len > 4 && (len and (len - 1)) != 0 && len - previousQuery.length == 1) {
                delay(500)
            }
            // A null result leaves the current rows in place.
            withContext(Dispatchers.Default, HsiListUpdateContinuation(this, queryRef))
                ?.let { items -> @Suppress("UNCHECKED_CAST") updateItems(items as List<BlacklistEntry>) }
        }
    }

    private suspend fun getEmptyQueryHsiList(): List<BlacklistEntry> = withContext(Dispatchers.Default) {
        val d = launcher.feedRegistry.recentItems
        val hiddenPackages = launcher.sesameManager.hiddenApps
        val list = launcher.sesameManager.quickSearchShortcuts

        // When all three sources are empty, the list is empty and has no header row.
        if (d.isNotEmpty() || hiddenPackages.isNotEmpty() || list.isNotEmpty()) {
            val workspaceApps = dataSource.appsFeed.currentItems()
            val arrayList = ArrayList<BlacklistEntry>()
            arrayList.add(headerItem)
            // i is the size just after the header, so a row added while the size still equals i is
            // the first result.
            val i = arrayList.size
            if (d.isNotEmpty() || hiddenPackages.isNotEmpty()) {
                // Recent ids come before hidden ones, so an index below d.size marks a row as
                // recently installed. Items already in the apps feed are skipped.
                val ids = d + hiddenPackages

                for (j in ids.indices) {
                    val appInfo = launcher.shareModel.items.resolveItems(listOf(EntryKey(ids[j], 0)), true).firstOrNull()
                    if (appInfo != null && !workspaceApps.contains(appInfo)) {
                        arrayList.add(
                            ResultItem(
                                launcher,
                                appInfo,
                                if (j < d.size) HighlightState.SE_HI_RECENTLY_INSTALLED else HighlightState.SE_HI_NONE
                            )
                        )
                    }
                }
            }

            for (sesameShortcut in list) {
                // A shortcut gets the open-hotkey highlight only when no app row was added before
                // it.
                val state = if (arrayList.size == i) HighlightState.SE_HI_OPEN_HOTKEY else HighlightState.SE_HI_NONE
                lookupShortcut(sesameShortcut)?.let { si ->
                    arrayList.add(ResultItem(launcher, si, state))
                }
            }
            return@withContext arrayList
        } else {
            return@withContext ArrayList(0)
        }
    }

    internal fun buildSearchItems(str: String, results: SearchResults?, coroutineScope: CoroutineScope): List<BlacklistEntry>? {
        // z is true for a one-character normalized query. In that case matchItem first requires a
        // contains match, the Sesame search is skipped and no rating card is added.
        var newQuery = normalizer.normalize(str)
        val z = newQuery.length == 1

        val rankedResults = mutableListOf<RankedMatch>()
        // The apps of the list (hidden apps are the others)
        for (item in launcher.ratingPrompt.getSortedItems().filterNot(dataSource.widgetFeed::contains)) {
            // Items present in widgetFeed are filtered out here and matched separately below.
            val r = matchItem(item, newQuery, z)
            if (r != null) {
                rankedResults.add(r)
            }
        }
        rankedResults.sort()

        val otherResults = mutableListOf<RankedMatch>()
        for (item in dataSource.widgetFeed.currentItems()) {
            val r = matchItem(item, newQuery, z)
            if (r != null) {
                otherResults.add(r)
            }
        }
        otherResults.sort()

        // The scope is checked before and after the Sesame search. Returning null drops a stale
        // build.
        if (!coroutineScope.isActive) {
            return null
        }

        // This screen is passed as the completion callback only for queries of two or more
        // characters, so only those can later reach onComplete.
        val sesameShortcuts = if (!z) launcher.sesameManager.search(str, if (str.length >= 2) this else null) else null
        if (!coroutineScope.isActive) {
            return null
        }

        val arrayList = ArrayList<BlacklistEntry>()
        arrayList.add(headerItem)

        val i = arrayList.size
        var j = 0
        while (j < rankedResults.size) {
            val appInfo = rankedResults[j]
            arrayList.add(ResultItem(launcher, appInfo.appInfo, if (arrayList.size == i) HighlightState.SE_HI_OPEN_HOTKEY else HighlightState.SE_HI_NONE))
            j++
        }

        for (j2 in otherResults.indices) {
            // Matches from widgetFeed are always marked hidden and never take the hotkey.
            arrayList.add(ResultItem(launcher, otherResults[j2].appInfo, HighlightState.SE_HI_HIDDEN))
        }

        sesameShortcuts?.shortcutResults?.forEach { shortcut ->
            lookupShortcut(shortcut)?.let { si ->
                arrayList.add(ResultItem(launcher, si, if (arrayList.size == i) HighlightState.SE_HI_OPEN_HOTKEY else HighlightState.SE_HI_NONE))
            }
        }

        // Only the first quick-search result is used, wrapped in a QuickSearchClickHandler.
        val sesameShortcut = sesameShortcuts?.quickSearchResults?.firstOrNull()

        sesameShortcut?.let {
            lookupShortcut(it)?.let { si ->
                arrayList.add(QuickSearchClickHandler(this, launcher, si, if (arrayList.size == i) HighlightState.SE_HI_OPEN_HOTKEY else HighlightState.SE_HI_NONE))
            }
        }

        results?.suggestions?.forEach { suggestion ->
            lookupShortcut(suggestion)?.let { si ->
                arrayList.add(ResultItem(launcher, si, if (arrayList.size == i) HighlightState.SE_HI_OPEN_HOTKEY else HighlightState.SE_HI_NONE))
            }
        }

        if (!z) {
            arrayList.add(RateAppCard(launcher, this))
        }
        return arrayList
    }

    /**
     * A null return makes every caller skip that shortcut.
     */
    internal fun lookupShortcut(shortcut: SesameShortcut): SesameShortcutInfo? {
        return launcher.sesameManager.lookup(shortcut)
    }

    /**
     * The rank is the index returned by CalendarFilter.indexOf. An index of -1 gives no match.
     */
    private fun matchItem(itemInfo: ItemInfo, str: String, match: Boolean): RankedMatch? {
        if (match && !CalendarFilter.contains(itemInfo.label, str)) {
            return null
        }
        val indexOf = CalendarFilter.indexOf(itemInfo.label, str)
        if (indexOf != -1) {
            return RankedMatch(itemInfo, indexOf)
        }
        return null
    }
}
