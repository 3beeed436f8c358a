package app.launcher

/** The pages that the home screen's list can show. */
enum class PageType {
    NONE,
    HOME,
    ALL,
    SEARCH,
    FAB,
    MEDIA,
    ADD_TO_FAVORITES,
    BLACKLIST,
    BLACKLIST_ADD,
    CUSTOM_ICON,
    CUSTOM_ICON_SEARCH,
    SHORTCUT_PREVIEW,
    WIDGET_PREVIEW_PRIMARY,
    WIDGET_PREVIEW_SECONDARY
}
