package dralalio.launcher.scrollbar

/** The kinds of scrollbar sections, in the order that they stand in the app list. */
enum class ItemKind {
    FAVORITES,
    SELECTED,
    SUGGESTIONS,
    ALPHABET,
    SETTINGS,
    NONE
}
