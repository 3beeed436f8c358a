package dralalio.launcher.util

/** A server's answer other than 200, with its status [code]. */
class HttpException(val code: Int) : Exception("HTTP status $code")
