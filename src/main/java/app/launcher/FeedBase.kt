package app.launcher

import dralalio.launcher.core.CoreComponent

abstract class FeedBase(
  protected val owner: FeedManager,
  protected val launcher: CoreComponent,
  val position: Int,
  internal val capacity: Int
) {

  fun queue(task: ItemInfo) = queue(listOf(task))

  abstract fun queue(tasks: List<ItemInfo>)

  abstract fun remove(tasks: List<ItemInfo>, alive: Boolean = true)
  fun remove(task: ItemInfo) = remove(listOf(task), true)

  abstract fun dequeue(tasks: List<ItemInfo>)
  fun dequeue(task: ItemInfo) = dequeue(listOf(task))
}
