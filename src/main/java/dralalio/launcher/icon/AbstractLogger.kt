/*
 * Declares abstract storage hooks for custom icon entries and adds two helpers that turn an
 * EntryKey call into a deleteEntries or addEntry call.
 */
package dralalio.launcher.icon

import app.launcher.EntryKey

abstract class AbstractLogger {
    abstract fun notifyStatus(type: Int, message: String)

    fun logError(key: EntryKey, message: String) {
        // The key's type and id are passed along with the message as the key argument, so the
        // subclass decides what gets removed.
        deleteEntries(key.type, key.id, message)
    }

    fun addRecord(key: EntryKey, resourceName: String, md5: String, data: ByteArray, scale: Int, rules: String) {
        // The data and scale are set after construction, with the scale stored in flags, before
        // the entry reaches addEntry.
        addEntry(CustomIcon(key, 1, resourceName, md5, rules, -1, -1).also {
            it.data = data
            it.flags = scale
        })
    }

    abstract fun getEntries(): List<CustomIcon.IconKey>
    abstract fun createEntry(type: Int, id: Int, key: String): CustomIcon.IconData
    abstract fun deleteEntries(type: Int, id: Int, key: String)
    abstract fun addEntry(entry: CustomIcon)
}
