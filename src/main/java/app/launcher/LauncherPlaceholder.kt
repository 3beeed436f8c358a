package app.launcher

internal class LauncherPlaceholder : PlaceholderBase()
