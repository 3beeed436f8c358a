package app.launcher

/** What a home page row stands for: an information row or a widget. */
enum class HomeSectionType {
    INFO,
    WIDGET
}
