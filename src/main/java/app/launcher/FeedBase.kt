package app.launcher

import dralalio.launcher.core.CoreComponent

/**
 * Base for feeds that hold ItemInfo entries and belong to a FeedManager.
 */
abstract class FeedBase(
  protected val owner: FeedManager,
  protected val launcher: CoreComponent,
  val position: Int,
  internal val capacity: Int
) {

  /** The feed's place among the feeds of its level: a section's position, an item's id. */
  val index: Int get() = position

  /** 0: a home page section, 1: an item's actions, 2: a contextual profile's items, 3: a widget's. */
  val level: Int get() = capacity

  abstract val hasItems: Boolean

  fun getManager(): FeedManager = owner

  fun getCoreComponent(): CoreComponent = launcher

  /**
   * The single-item overloads wrap the item in a one-element list.
   */
  fun addItems(task: ItemInfo) = addItems(listOf(task))

  abstract fun addItems(items: List<ItemInfo>)

  /**
   * Removals count as user changes unless stated otherwise.
   */
  abstract fun removeItems(items: List<ItemInfo>, isUserChange: Boolean = true)
  fun removeItems(task: ItemInfo) = removeItems(listOf(task), true)

  abstract fun replaceItems(items: List<ItemInfo>)
  fun replaceItems(task: ItemInfo) = replaceItems(listOf(task))
}
