/*
 * Holds a key with its timestamp, value and expiry; code outside the class can read them but not
 * assign them.
 */
package dralalio.launcher.notification

class KeyTimestampPair internal constructor() {
    var key: String? = null
        private set
    var timestamp: Long = 0
        private set
    var value: String? = null
        private set
    var expiry: Long = 0
        private set
}
