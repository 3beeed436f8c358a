/*
 * Runs an icon search off the main thread and hands the result to a callback. Construction alone
 * starts the work: a coroutine on the launcher scope runs search on the IO dispatcher. search
 * normalizes and lowercases the input, and filterIcons picks matches from either the given holders
 * or the first group's icons. The result then returns to the scope's own context for
 * onSearchFinished.
 */
package dralalio.launcher.icon

import app.launcher.LabelFormatter
import dralalio.launcher.core.LauncherComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Collections
import java.util.Locale

/**
 * Manager to handle icon searching in a background thread.
 */
class SearchCustomIconTask(
    private val launcher: LauncherComponent,
    private val callback: CustomIconSearch,
    private val categories: List<IconGroup>,
    private val icons: List<CustomIconViewHolder>,
    private val pathPrefix: String?,
    private val input: String?,
    private val normalizer: LabelFormatter
) {
    class IconMatch(val icon: CustomIconViewHolder, val index: Int)
    class SearchResult(val icons: List<CustomIconViewHolder>, val query: String)

    init {
        launcher.launch {
            val result = withContext(Dispatchers.IO) { search() }

            callback.onSearchFinished(result)
        }
    }

    inner class MatchIndexComparator : Comparator<IconMatch> {
        override fun compare(first: IconMatch, second: IconMatch): Int {
            // Subtraction gives ascending order of match position, so a match at index 0 sorts
            // before one at index 3.
            return first.index - second.index
        }
    }

    private fun filterIcons(pathPrefix: String?, query: String,
                            icons: List<CustomIconViewHolder>,
                            categories: List<IconGroup>): List<CustomIconViewHolder> {
        val matches = ArrayList<IconMatch>()
        if (!query.isEmpty()) {
            // Query contains the prefix: search within the given icons
            if (!pathPrefix.isNullOrEmpty() && query.contains(pathPrefix)) {
                // Matches here keep the order of the given holders, because this branch does not
                // sort.
                for (icon in icons) {
                    val index = icon.iconInfo.resourceName.indexOf(query)
                    if (index != -1) {
                        matches.add(IconMatch(icon, index))
                    }
                }
            }
            // Otherwise search the icons of the first group
            else if (!categories.isEmpty()) {
                for (info in categories[0].icons) {
                    val index = info.resourceName.indexOf(query)
                    if (index != -1) {
                        // A new holder is built for each hit in the first group.
                        matches.add(IconMatch(CustomIconViewHolder(launcher, callback, info), index))
                    }
                }
                // Sort icons by matched index. Lower index means more left and has a priority.
                Collections.sort(matches, MatchIndexComparator())
            }
        }
        val result = ArrayList<CustomIconViewHolder>(matches.size)
        for (match in matches) {
            result.add(match.icon)
        }
        return result
    }

    private fun search(): SearchResult {
        // Null or empty input skips normalizing and reports an empty query.
        if (input.isNullOrEmpty()) {
            // Update icons to empty.
            return SearchResult(ArrayList<CustomIconViewHolder>(), "")
        }

        // indexOf is case sensitive, so only lowercase stretches of a resource name can match this
        // query.
        val query = normalizer.normalize(input, false).lowercase(Locale.getDefault())
        val matches = filterIcons(pathPrefix, query, icons, categories)
        return SearchResult(matches, query)
    }
}
