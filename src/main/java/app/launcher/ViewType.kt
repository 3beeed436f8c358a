package app.launcher

/** Row layouts of the app menu. */
enum class ViewType {
    DVT_DEFAULT,
    DVT_SECONDARY_TEXT,
    DVT_SWITCH,
    DVT_DIVIDER,
    DVT_MORE
}
