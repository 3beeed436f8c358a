package app.launcher

/** The kinds of home screen items that stand for a feature rather than an app. */
enum class HsiType {
    MOST_USED,
    MOST_USED_INFO,
    MUSIC_PLAYER
}
