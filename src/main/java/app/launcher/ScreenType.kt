package app.launcher

/** What the all-apps screen lists: the apps, or the icons of an icon search. */
enum class ScreenType {
    ALL,
    CUSTOM_ICON_SEARCH
}
