package app.launcher

/** The answer to a runtime permission request. */
enum class PermissionState {
    GRANTED,
    DENIED_ONCE,
    DENIED_FOREVER
}
