package dralalio.launcher.util

/** A licence token that names another device than this one. */
class DIDException : Exception("device id invalid.")
