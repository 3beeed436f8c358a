/*
 * Declares three constants: COROUTINE_SUSPENDED, UNDECIDED and RESUMED.
 */
package app.launcher

enum class CoroutineState {
    COROUTINE_SUSPENDED,
    UNDECIDED,
    RESUMED
}
