/*
 * Extends Exception rather than RuntimeException, carrying a message and optional cause.
 */
package dralalio.launcher.util

class SIException(message: String, cause: Throwable? = null) : Exception(message, cause)
