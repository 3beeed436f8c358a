package app.launcher

/** A widget held by a feed slot: the widget ([primaryItemInfo]) and the item that it stands in for ([secondaryItemInfo]). */
class PinnedItem(val primaryItemInfo: ItemInfo, val secondaryItemInfo: ItemInfo?) : ListItem by primaryItemInfo
