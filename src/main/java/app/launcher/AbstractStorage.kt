/*
 * Declares the storage contract for hidden entries, groups, labels, icons and blobs; subclasses
 * supply every query, insert, update and delete. The few concrete members are built only on those
 * abstract calls. They convert raw results: a null feature gives an empty list, the status and
 * install checks compare with exactly 1, and usage entries become setFlag calls.
 */
package app.launcher

abstract class AbstractStorage {
    abstract fun countInstalled(packages: List<String>): Int

    abstract fun getStatus(feature: String): Int

    abstract fun getEntry(id: Int): HiddenItem?

    abstract fun findEntriesByFlags(flags: Long): List<HiddenItem>

    abstract fun findEntries(feature: String, flags: Long): List<HiddenItem>

    /**
     * The JvmName keeps this nullable overload from clashing with the abstract findEntries, since
     * both take a String and a long on the JVM.
     */
    @JvmName("findEntriesOfKey")
    fun findEntries(feature: String?, flags: Long) = if (feature == null) emptyList() else findEntries(feature, flags)

    abstract fun findId(feature: String, flags: Long): Int?

    abstract fun findEntryByKey(feature: String, key: String, flags: Long): HiddenItem?

    abstract fun findIdByKey(feature: String, key: String, flags: Long): Int?

    abstract fun findIdsForName(feature: String, flags: Long): IntArray

    abstract fun listIds(flags: Long, limit: Int): List<Int>

    abstract fun getAllEntries(): Array<HiddenItem>

    abstract fun getAllGroups(): Array<Group>

    abstract fun getAllLabels(): Array<AppInfo>

    abstract fun setFlag(id: Int, index: Int)

    abstract fun insertAll(entries: List<HiddenItem>)

    abstract fun insertEntry(entry: HiddenItem)

    abstract fun updateEntry(entry: HiddenItem)

    abstract fun getIcon(id: Int): ByteArray?

    abstract fun getBlob(feature: String, key: String, flags: Long): ByteArray?

    abstract fun removeEntries(vararg entries: HiddenItem)

    abstract fun deleteAll(entries: List<HiddenItem>)

    abstract fun deleteEntry(entry: HiddenItem)

    abstract fun deleteByIds(ids: List<Int>)

    abstract fun deleteIds(ids: IntArray)

    abstract fun clearAll()

    abstract fun getCount(): Int?

    open fun applyEntries(entries: Array<MostUsedApps.UsageEntry?>) {
        for (entry in entries) {
            if (entry != null) {
                check(entry.app.info.type == 0)
                setFlag(entry.app.info.id, entry.tier)
            }
        }
    }

    /**
     * True only when countInstalled returns exactly 1; 0 or any other count gives false.
     */
    fun isAnyInstalled(packages: List<String>): Boolean = countInstalled(packages) == 1

    fun isEnabled(feature: String): Boolean = getStatus(feature) == 1
}
