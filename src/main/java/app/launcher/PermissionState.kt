/*
 * Three states a permission can be in: granted, denied once, or denied for good.
 */
package app.launcher

enum class PermissionState {
    GRANTED,
    DENIED_ONCE,
    DENIED_FOREVER
}
