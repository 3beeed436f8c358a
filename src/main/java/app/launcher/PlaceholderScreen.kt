package app.launcher

internal class PlaceholderScreen : BaseScreen()
