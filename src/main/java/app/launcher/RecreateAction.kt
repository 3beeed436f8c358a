package app.launcher

/** Asks an activity to be made anew, as a theme or font change needs. */
enum class RecreateAction {
    RECREATE_HOME_ACTIVITY
}
