/*
 * Unchecked exception carrying a message and an optional cause.
 */
package dralalio.launcher.util

class EntityException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
