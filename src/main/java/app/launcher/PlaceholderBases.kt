package app.launcher

// The bases that the first commit's empty placeholder classes extend (DefaultScreen, EmptyLayoutItem,
// LauncherPlaceholder, PlaceholderScreen2, PreferenceCategory); neither the bases nor those classes have members.
open class ScreenBase

internal open class BaseItem

internal open class PlaceholderBase

open class ScreenContainer

internal open class BaseCategory
