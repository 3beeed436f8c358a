@file:JvmName("Logger")

package app.launcher

/** Logs an error that the caller has handled. */
fun Throwable.logError() = ErrorReporter.logException(this)

/** Logs an unexpected state that the caller got past, with what it was doing. */
fun Throwable.logWarning(message: String) = ErrorReporter.logException(this, message)
