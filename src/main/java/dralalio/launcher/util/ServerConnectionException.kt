/*
 * Wraps a server connection failure with a retry flag, and the default message quotes the cause's
 * message.
 */
package dralalio.launcher.util

class ServerConnectionException(private val retryable: Boolean, cause: Throwable? = null, message: String = "Server connection exception: ${cause?.message ?: "no cause message"}"):
    Exception(message, cause) {
    val isRetryable: Boolean
        get() = retryable
}
