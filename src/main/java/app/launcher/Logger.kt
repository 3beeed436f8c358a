@file:JvmName("Logger")

package app.launcher

/** Logs an error that the caller has handled. */
fun Throwable.logError() = ErrorReporter.logException(this)
