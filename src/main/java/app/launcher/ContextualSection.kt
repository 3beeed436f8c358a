/*
 * Builds contextual feed cards for a home-screen item adapter and makes views for items found in
 * those cards. initialize loads saved tasks on the IO dispatcher, maps each task to a feed, then
 * replaces the card list and passes each card's items to fabState.updateItems. createView finds
 * the item's card and derives a view id from both positions. reset cancels any pending load and
 * clears state so initialize can run again. removeCard and replaceCard match cards by feed type.
 */
package app.launcher

import dralalio.launcher.core.LauncherComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ContextualSection(
        component: LauncherComponent,
        homeScreen: HomeScreen
) : BaseItemAdapter(component, homeScreen) {
    private val items: List<ItemInfo> = emptyList()
    private val cards: MutableList<Feed> = mutableListOf()
    private var initialized: Boolean = false
    private var job: Job? = null
    private var sectionOffset = 1000000

    /**
     * Both loading and view creation need the preference, which defaults to on, and the purchase
     * flag.
     */
    private fun canInitialize() = context.preferences.getBoolean("dralalio.launcher.key.CONTEXTUAL_ENABLED", true) && context.purchaseManager.getPurchaseFlags().enabled

    override fun getItems() = items

    @Synchronized
    fun initialize() {
        // Repeated calls do nothing until reset, because the flag is set before the async load
        // finishes.
        if (initialized || !canInitialize()) {
            return
        }
        initialized = true
        job = context.launch {
            val initialCards = withContext(Dispatchers.IO) {
                // Any exception from the database or feed creation is logged and yields no cards
                // instead of failing the job.
                try {
                    val tasks = context.database.saveDao().getTasks()
                    tasks.map {
                        context.shareModel.createFeed(it.feedType)
                    }
                } catch (e: Exception) {
                    e.logError()
                    emptyList<Feed>()
                }
            }
            cards.clear()
            cards.addAll(initialCards)
            cards.forEach(::unregisterCard)
        }
    }

    override fun createView(item: ItemInfo): ItemView? {
        if (!canInitialize()) {
            return null
        }
        cards.forEachIndexed { cardPosition, card ->
            val itemPosition = card.items.indexOf(item)
            if (itemPosition >= 0) {
                // Id is built from the card's position and the item's position inside that card
                val id = (sectionOffset + cardPosition) * 1000 + itemPosition
                return ContextualItemHolder(context, ClockType.CONTEXTUAL, id, 2131230921, item)
            }
        }
        return null
    }

    fun reset() {
        // Cancelling first stops a pending load from refilling cards after the clear.
        job?.cancel()
        job = null
        cards.clear()
        initialized = false
    }

    fun removeCard(task: ContextualProfile) {
        // Only the first card whose index equals the task's feed type is affected, and no match
        // changes nothing.
        val position = cards.indexOfFirst { it.index == task.feedType }
        if (position >= 0) {
            val card = cards.removeAt(position)
            unregisterCard(card)
        }
    }

    fun replaceCard(task: ContextualProfile, newCard: Feed) {
        val position = cards.indexOfFirst { it.index == task.feedType }
        if (position >= 0) {
            val oldCard = cards[position]
            cards[position] = newCard
            unregisterCard(oldCard)
            unregisterCard(newCard)
        }
    }

    private fun unregisterCard(feed: Feed) {
        context.modelManager.fabState.updateItems(feed.items)
    }
}
