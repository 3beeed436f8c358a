/*
 * Bridges the root shell's callback to a coroutine: the suspended caller resumes with true only
 * when the command succeeded.
 */
package dralalio.launcher.lock_screen

import com.topjohnwu.superuser.Shell
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/** Resumes with whether the root command succeeded. */
class RootCheckCallback(private val continuation: Continuation<Boolean>) : Shell.ResultCallback {
    override fun onResult(result: Shell.Result) {
        continuation.resume(result.isSuccess)
    }
}
