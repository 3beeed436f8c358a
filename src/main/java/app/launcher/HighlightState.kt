/*
 * Lists four highlight states; declaration order fixes their ordinals.
 */
package app.launcher

enum class HighlightState {
    SE_HI_NONE,

    SE_HI_OPEN_HOTKEY,

    SE_HI_HIDDEN,

    SE_HI_RECENTLY_INSTALLED
}
