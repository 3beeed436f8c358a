package app.launcher

/** A row with a drag handle: it can be moved in its list while the handle shows. */
interface TouchBoundsItem {
    fun getItemInfo(): ItemInfo

    /** Shows again whether the row's item is checked. */
    fun refreshChecked()

    val isHandleVisible: Boolean
}
