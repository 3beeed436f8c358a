package app.launcher

/** Requests that the home screen's pages send to HomeActivity: status bar, touch interception and scrolling. */
typealias LaunchAction = StatusBarAction

enum class StatusBarAction {
    HIDE_STATUS_BAR,
    PEEK_STATUS_BAR,
    ALLOW_TOUCH_INTERCEPTION,
    BLOCK_TOUCH_INTERCEPTION,
    SCROLL_TO_TOP,
    SMOOTH_SCROLL_TO_TOP,
    SCROLL_CANCEL,
    SCROLL_RECYCLER_VIEW_CANCEL,
    SCROLL_TO_ITEM_INFO,
    LAUNCH_SETTINGS
}
