/*
 * Enum of twelve fixed constants, with no state or behavior of its own.
 */
package app.launcher

enum class ClockType {
    NONE,
    PADDING_TOP,
    CLOCK,
    WIDGET,
    CLOCK_SECONDARY,
    MUSIC_PLAYER,
    INFO,
    CONTEXTUAL,
    MUSIC,
    PINNED,
    MOST_USED_INFO,
    MOST_USED,
}
