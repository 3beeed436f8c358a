/*
 * Implements the launcher's Room database by hand. The open helper creates the version 48 tables
 * through RoomOpenHelper, turns on foreign keys for each connection and registers the tables with
 * the invalidation tracker. Each dao is an inner class that issues plain SQL through the shared
 * helpers exec, rows and int on the writable database, with bound arguments, and reads cursor
 * columns by position. Every dao is built lazily once and handed out by the overrides.
 */
package dralalio.launcher.savesystem

import android.database.Cursor
import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomOpenHelper
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import app.launcher.AbstractStorage
import app.launcher.AppInfo
import app.launcher.ContextualProfile
import app.launcher.EntryKey
import app.launcher.Group
import app.launcher.HiddenItem
import app.launcher.ShortcutStore
import app.launcher.UsageStatsSource
import dralalio.launcher.icon.AbstractLogger
import dralalio.launcher.icon.CustomIcon
import dralalio.launcher.purchase.PurchaseDao
import dralalio.launcher.purchase.PurchaseDaoImpl
import dralalio.launcher.shortcut.CachedShortcutItem
import dralalio.launcher.shortcut.ShortcutDao
import dralalio.launcher.shortcut.ShortcutEntity
import dralalio.launcher.stream.PostDataSource
import dralalio.launcher.stream.PostEntity
import dralalio.launcher.stream.VoteOptionEntity
import dralalio.launcher.widget.WidgetDao
import dralalio.launcher.widget.WidgetInfo

/**
 * Room's implementation of [Database] (what its annotation processor would write): the schema of
 * version 48, the upgrades of [LauncherDatabaseFactory], and the daos on plain SQL.
 */
class Database_Impl : Database() {
    /**
     * Each dao is built on first use and then reused; PurchaseDaoImpl receives this database, and
     * the inner classes reach its helpers directly.
     */
    private val purchases by lazy { PurchaseDaoImpl(this) }
    private val apps by lazy { Apps() }
    private val feeds by lazy { Feeds() }
    private val sessions by lazy { Sessions() }
    private val widgets by lazy { Widgets() }
    private val shortcuts by lazy { Shortcuts() }
    private val posts by lazy { Posts() }
    private val icons by lazy { Icons() }

    override fun purchaseDao(): PurchaseDao = purchases
    override fun itemDao(): AbstractStorage = apps
    override fun saveDao(): ShortcutStore = feeds
    override fun sessionDao(): UsageStatsSource = sessions
    override fun widgetDao(): WidgetDao = widgets
    override fun shortcutDao(): ShortcutDao = shortcuts
    override fun streamDao(): PostDataSource = posts
    override fun iconDao(): AbstractLogger = icons

    override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
        // RoomOpenHelper compares VERSION and the identity hash with those stored in the file: a
        // new file runs createAllTables, and a version change goes through Room's configured
        // migrations or destructive path.
        val callback = RoomOpenHelper(config, object : RoomOpenHelper.Delegate(VERSION) {
            // The statements run in list order, so each index is created after its table.
            override fun createAllTables(db: SupportSQLiteDatabase) = SCHEMA.forEach(db::execSQL)
            // Used on Room's destructive path; it drops every table named in TABLES.
            override fun dropAllTables(db: SupportSQLiteDatabase) = TABLES.forEach { db.execSQL("DROP TABLE IF EXISTS `$it`") }
            override fun onCreate(db: SupportSQLiteDatabase) = Unit
            // SQLite leaves foreign keys off on each new connection, so they are switched on at
            // every open; this makes VoteOption's cascade from Post take effect. mDatabase and the
            // invalidation tracker must be set here for Room's change notifications.
            override fun onOpen(db: SupportSQLiteDatabase) {
                mDatabase = db
                db.execSQL("PRAGMA foreign_keys = ON")
                internalInitInvalidationTracker(db)
            }
            // Accepts any existing schema as valid.
            override fun onValidateSchema(db: SupportSQLiteDatabase) = RoomOpenHelper.ValidationResult(true, null)
        }, IDENTITY_HASH, IDENTITY_HASH)
        return config.sqliteOpenHelperFactory.create(
            SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(callback).build()
        )
    }

    /**
     * Room's observers are told about changes to these eleven tables.
     */
    override fun createInvalidationTracker() = InvalidationTracker(this, *TABLES)

    /**
     * Deletes the rows of every table in TABLES order; the tables themselves stay.
     */
    override fun clearAllTables() {
        val db = openHelper.writableDatabase
        TABLES.forEach { db.execSQL("DELETE FROM `$it`") }
    }

    /**
     * Asked for on every use; reads go through the writable database as well.
     */
    private val db: SupportSQLiteDatabase get() = openHelper.writableDatabase

    /**
     * Binds args to the ? marks in order, so values are passed as arguments and never spliced into
     * the SQL text.
     */
    private fun exec(sql: String, vararg args: Any?) = db.execSQL(sql, args)

    /**
     * Runs a query and maps each row with read into a list sized by the cursor's count; use closes
     * the cursor even when read throws.
     */
    private fun <T> rows(sql: String, vararg args: Any?, read: (Cursor) -> T): List<T> =
        db.query(sql, args).use { c -> ArrayList<T>(c.count).also { while (c.moveToNext()) it += read(c) } }

    /**
     * The first column of the first row, or null when there is no row or the value is NULL;
     * MAX(id) on an empty table gives one NULL row, so null.
     */
    private fun int(sql: String, vararg args: Any?): Int? =
        rows(sql, *args) { if (it.isNull(0)) null else it.getInt(0) }.firstOrNull()

    /**
     * Used for the columns that the schema allows to be NULL.
     */
    private fun Cursor.stringOrNull(i: Int) = if (isNull(i)) null else getString(i)
    private fun Cursor.blobOrNull(i: Int) = if (isNull(i)) null else getBlob(i)
    /**
     * One ? for each argument, e.g. marks(3) is "?,?,?"; marks(0) gives an empty IN (), which
     * SQLite matches against nothing, so an empty list finds or deletes nothing.
     */
    private fun marks(n: Int) = List(n) { "?" }.joinToString(",")

    /** The App table. */
    private inner class Apps : AbstractStorage() {
        // The App columns, in the order that read takes them by index and insertEntry binds them:
        // id first, icon last.
        private val columns = "id, package_name, class_name, user, flags, icon_color, version_code, install_date, added_to_db_date, " +
            "last_updated_date, label, normalized_label, categories, store_cat, usage, rank, icon"

        // Maps columns by position: version is id, offset is icon_color, deadline install_date,
        // created added_to_db_date, modified last_updated_date, priority categories, appFlags
        // store_cat, count usage. timestamp repeats last_updated_date, and expires is not stored,
        // so it reads as 0.
        private fun read(c: Cursor) = HiddenItem(
            version = c.getInt(0), packageName = c.getString(1), className = c.getString(2), user = c.getLong(3),
            flags = c.getInt(4), offset = c.getInt(5), versionCode = c.getLong(6), deadline = c.getLong(7),
            created = c.getLong(8), modified = c.getLong(9), timestamp = c.getLong(9), expires = 0L,
            priority = c.getInt(12), appFlags = c.getLong(13), count = c.getInt(14), rank = c.getInt(15)
        ).apply { name = c.getString(10); key = c.getString(11); content = c.getBlob(16) }

        // Every App row query goes through here with a trailing WHERE or ORDER BY clause.
        private fun select(where: String, vararg args: Any?) = rows("SELECT $columns FROM App $where", *args, read = ::read)

        // EXISTS gives 1 when any listed package has a row and 0 otherwise, so the result is never
        // above 1.
        override fun countInstalled(packages: List<String>) =
            int("SELECT EXISTS(SELECT 1 FROM App WHERE package_name IN (${marks(packages.size)}))", *packages.toTypedArray()) ?: 0
        // 1 if the package has any App row, else 0.
        override fun getStatus(feature: String) = int("SELECT EXISTS(SELECT 1 FROM App WHERE package_name = ?)", feature) ?: 0
        override fun getEntry(id: Int) = select("WHERE id = ?", id).firstOrNull()
        // The value is matched against the user column.
        override fun findEntriesByFlags(flags: Long) = select("WHERE user = ?", flags)
        override fun findEntries(feature: String, flags: Long) = select("WHERE package_name = ? AND user = ?", feature, flags)
        override fun findId(feature: String, flags: Long) = int("SELECT id FROM App WHERE package_name = ? AND user = ?", feature, flags)
        override fun findEntryByKey(feature: String, key: String, flags: Long) =
            select("WHERE package_name = ? AND class_name = ? AND user = ?", feature, key, flags).firstOrNull()
        override fun findIdByKey(feature: String, key: String, flags: Long) =
            int("SELECT id FROM App WHERE package_name = ? AND class_name = ? AND user = ?", feature, key, flags)
        override fun findIdsForName(feature: String, flags: Long) =
            rows("SELECT id FROM App WHERE package_name = ? AND user = ?", feature, flags) { it.getInt(0) }.toIntArray()
        // Ids whose last_updated_date is earlier than the given value, oldest first, at most limit
        // of them.
        override fun listIds(flags: Long, limit: Int) =
            rows("SELECT id FROM App WHERE last_updated_date < ? ORDER BY last_updated_date LIMIT ?", flags, limit) { it.getInt(0) }
        override fun getAllEntries() = select("ORDER BY id").toTypedArray()
        // Reads the Feed table through the Feeds dao.
        override fun getAllGroups() = feeds.select("ORDER BY id, type, item_index").toTypedArray()
        // Builds one AppInfo from each full row, in id order.
        override fun getAllLabels() = select("ORDER BY id").map(::AppInfo).toTypedArray()
        // Stores index in the usage column of that row.
        override fun setFlag(id: Int, index: Int) = exec("UPDATE App SET usage = ? WHERE id = ?", index, id)
        override fun insertAll(entries: List<HiddenItem>) = entries.forEach(::insertEntry)
        override fun insertEntry(entry: HiddenItem) = with(entry) {
            // A version (id) of 0 is bound as NULL, so SQLite assigns a new rowid. A row with the
            // same id or the same (package_name, class_name, user) in the unique index is deleted
            // and replaced by this one.
            exec("INSERT OR REPLACE INTO App ($columns) VALUES (nullif(?, 0),${marks(16)})", version, packageName, className, user, flags, offset,
                versionCode, deadline, created, modified, name, key, priority, appFlags, count, rank, content)
        }
        // The same insert-or-replace, so an entry whose id is 0 is added as a new row.
        override fun updateEntry(entry: HiddenItem) = insertEntry(entry)
        override fun getIcon(id: Int) = rows("SELECT icon FROM App WHERE id = ?", id) { it.blobOrNull(0) }.firstOrNull()
        override fun getBlob(feature: String, key: String, flags: Long) =
            rows("SELECT icon FROM App WHERE package_name = ? AND class_name = ? AND user = ?", feature, key, flags) { it.blobOrNull(0) }.firstOrNull()
        override fun removeEntries(vararg entries: HiddenItem) = deleteAll(entries.toList())
        // Rows are removed by their id, which HiddenItem holds as version.
        override fun deleteAll(entries: List<HiddenItem>) = deleteByIds(entries.map { it.version })
        override fun deleteEntry(entry: HiddenItem) = deleteByIds(listOf(entry.version))
        override fun deleteByIds(ids: List<Int>) = exec("DELETE FROM App WHERE id IN (${marks(ids.size)})", *ids.toTypedArray())
        override fun deleteIds(ids: IntArray) = deleteByIds(ids.toList())
        override fun clearAll() = exec("DELETE FROM App")
        // The highest id, not a row count: null on an empty table, and gaps left by deletions
        // still count.
        override fun getCount() = int("SELECT MAX(id) FROM App")
    }

    /** The Feed and ContextualProfile tables. */
    private inner class Feeds : ShortcutStore() {
        /**
         * Group receives id, type, item_id, item_type and item_index in that order; insertAll
         * writes position back into id.
         */
        fun select(where: String, vararg args: Any?) =
            rows("SELECT id, type, item_id, item_type, item_index FROM Feed $where", *args) { Group(it.getInt(0), it.getInt(1), it.getInt(2), it.getInt(3), it.getInt(4)) }

        private fun profiles(where: String, vararg args: Any?) =
            rows("SELECT feed_type, uuid, flags, creation_time, last_trigger_time FROM ContextualProfile $where", *args) {
                ContextualProfile(it.getInt(0), it.stringOrNull(1), it.getInt(2), it.getLong(3), it.getLong(4))
            }

        override fun getGroups(type: Int) = select("WHERE type = ? ORDER BY id, item_index", type).toTypedArray()
        override fun queryKeys(id: Int, type: Int) = select("WHERE id = ? AND type = ? ORDER BY item_index", id, type).map { it.key }
        override fun deleteFeed(id: Int, type: Int) = exec("DELETE FROM Feed WHERE id = ? AND type = ?", id, type)
        /**
         * The primary key is (id, type, item_index), so writing to the same slot replaces the item
         * in it.
         */
        override fun insertAll(groups: List<Group>) = groups.forEach {
            exec("INSERT OR REPLACE INTO Feed (id, type, item_id, item_type, item_index) VALUES (?,?,?,?,?)", it.position, it.type, it.itemId, it.itemType, it.index)
        }
        override fun removeItems(itemIds: List<Int>, itemType: Int) =
            exec("DELETE FROM Feed WHERE item_type = ? AND item_id IN (${marks(itemIds.size)})", itemType, *itemIds.toTypedArray())
        override fun removeItem(itemId: Int, itemType: Int) = removeItems(listOf(itemId), itemType)
        override fun clearAll() = exec("DELETE FROM Feed")
        override fun getTasks() = profiles("ORDER BY feed_type")
        override fun getTask(uuid: String) = profiles("WHERE uuid = ?", uuid).firstOrNull()
        /**
         * Returns executeInsert's row id, which is the feed_type, or -1 if the insert failed. A
         * feedType of 0 is bound as NULL so AUTOINCREMENT picks the next one. Because uuid has a
         * unique index, a profile with a stored uuid replaces that row.
         */
        override fun insertTask(profile: ContextualProfile): Long = with(profile) {
            // use closes the compiled statement after the insert.
            db.compileStatement("INSERT OR REPLACE INTO ContextualProfile (feed_type, uuid, flags, creation_time, last_trigger_time) VALUES (?,?,?,?,?)").use {
                if (feedType == 0) it.bindNull(1) else it.bindLong(1, feedType.toLong())
                if (uuid == null) it.bindNull(2) else it.bindString(2, uuid)
                it.bindLong(3, flags.toLong())
                it.bindLong(4, creationTime)
                it.bindLong(5, lastTriggerTime)
                it.executeInsert()
            }
        }
        /**
         * Updates only the row with that feed_type.
         */
        override fun touchTask(feedType: Int, lastTriggerTime: Long) =
            exec("UPDATE ContextualProfile SET last_trigger_time = ? WHERE feed_type = ?", lastTriggerTime, feedType)
    }

    /** The Oc table: one row an opening. */
    private inner class Sessions : UsageStatsSource() {
        /**
         * BETWEEN includes both ends, so sessions at exactly from or to are returned, oldest
         * first.
         */
        override fun getUsage(from: Long, to: Long) =
            rows("SELECT date, item_id, item_type, flags FROM Oc WHERE date BETWEEN ? AND ? ORDER BY date", from, to) {
                Session(it.getLong(0), EntryKey(it.getInt(1), it.getInt(2)), it.getInt(3))
            }
        /**
         * One DELETE for each key.
         */
        override fun deleteSessions(keys: List<EntryKey>) = keys.forEach { removeSession(it.id, it.type) }
        override fun removeSession(itemId: Int, itemType: Int) = exec("DELETE FROM Oc WHERE item_id = ? AND item_type = ?", itemId, itemType)
        override fun clear() = exec("DELETE FROM Oc")
        /**
         * date is the primary key, so a second session at the same millisecond replaces the first.
         */
        override fun addSession(session: Session) = with(session) {
            exec("INSERT OR REPLACE INTO Oc (date, item_id, item_type, flags) VALUES (?,?,?,?)", launchTime, key.id, key.type, flags)
        }
    }

    /** The Widget table: a row's id is its app widget id. */
    private inner class Widgets : WidgetDao() {
        /**
         * Columns are read by position into WidgetInfo's constructor; every row is returned, with
         * no ORDER BY.
         */
        override fun getAll() = rows("SELECT id, package_name, class_name, user, time_stamp, widget_id, label, normalized_label, width, height, alignment, flags FROM Widget") {
            WidgetInfo(it.getInt(0), it.getString(1), it.getString(2), it.getLong(3), it.getLong(4), it.getInt(5), it.getString(6),
                it.getString(7), it.getInt(8), it.getInt(9), it.getInt(10), it.getInt(11))
        }
        /**
         * Replaces any row that has the same id.
         */
        override fun insert(widget: WidgetInfo) = with(widget) {
            exec("INSERT OR REPLACE INTO Widget (id, package_name, class_name, user, time_stamp, widget_id, label, normalized_label, width, height, alignment, flags) " +
                "VALUES (${marks(12)})", widgetId, label, iconPath, lastUpdate, duration, category, iconUri, description, minWidth, minHeight, columns, minHeight2)
        }
        override fun updateSize(id: Int, widthPercent: Int, height: Int) = exec("UPDATE Widget SET width = ?, height = ? WHERE id = ?", widthPercent, height, id)
        override fun setFlags(id: Int, flags: Int) = exec("UPDATE Widget SET flags = ? WHERE id = ?", flags, id)
        override fun deleteAll() = exec("DELETE FROM Widget")
        override fun updateAlignment(id: Int, alignment: Int) = exec("UPDATE Widget SET alignment = ? WHERE id = ?", alignment, id)
        override fun delete(id: Int) = exec("DELETE FROM Widget WHERE id = ?", id)
    }

    /** The Shortcut table. */
    private inner class Shortcuts : ShortcutDao {
        private val columns = "id, package_name, class_name, user, shortcut_id, launch_intents, categories, label, original_label, normalized_label, " +
            "flags, icon, icon_color, original_icon, original_icon_color, time_stamp, type, fallback_app_id, app_id, usage, icon_res, long_label, rank"

        /**
         * The 23 columns are read by position; class_name, original_label, icon, original_icon,
         * icon_res and long_label may be NULL.
         */
        private fun select(where: String, vararg args: Any?) = rows("SELECT $columns FROM Shortcut $where", *args) {
            ShortcutEntity(it.getInt(0), it.getString(1), it.stringOrNull(2), it.getLong(3), it.getString(4), it.getString(5), it.getString(6),
                it.getString(7), it.stringOrNull(8), it.getString(9), it.getInt(10), it.blobOrNull(11), it.getInt(12), it.blobOrNull(13),
                it.getInt(14), it.getLong(15), it.getInt(16), it.getInt(17), it.getInt(18), it.getInt(19), it.stringOrNull(20), it.stringOrNull(21), it.getInt(22))
        }

        private fun ids(where: String, vararg args: Any?) = rows("SELECT id FROM Shortcut $where", *args) { it.getInt(0) }

        override fun insertShortcuts(shortcuts: List<ShortcutEntity>) = shortcuts.forEach(::insertShortcut)
        override fun insertShortcut(shortcut: ShortcutEntity) = with(shortcut) {
            // An id of 0 is bound as NULL so AUTOINCREMENT assigns a new id; any other id replaces
            // that row.
            exec("INSERT OR REPLACE INTO Shortcut ($columns) VALUES (${marks(23)})", id.takeIf { it != 0 }, packageName, className, user, shortcutId,
                launchIntents, categories, label, originalLabel, normalizedLabel, flags, icon, iconColor, originalIcon, originalIconColor, timeStamp,
                type, fallbackAppId, appId, usage, iconRes, longLabel, rank)
        }
        /**
         * Updating is the same insert-or-replace, so an entity whose id is 0 is added as new.
         */
        override fun updateShortcuts(shortcuts: List<ShortcutEntity>) = insertShortcuts(shortcuts)
        override fun deleteShortcut(shortcut: ShortcutEntity) = deleteIds(listOf(shortcut.id))
        override fun removeShortcut(shortcut: ShortcutEntity) = deleteShortcut(shortcut)
        override fun deleteShortcutIds(ids: IntArray) = deleteIds(ids.toList())
        override fun deleteIds(ids: List<Int>) = exec("DELETE FROM Shortcut WHERE id IN (${marks(ids.size)})", *ids.toTypedArray())
        override fun updateRank(oldRank: Int, newRank: Int) = exec("UPDATE Shortcut SET rank = ? WHERE id = ?", newRank, oldRank)
        override fun findShortcutId(packageName: String, className: String, userSerial: Long) =
            ids("WHERE package_name = ? AND class_name = ? AND user = ?", packageName, className, userSerial).firstOrNull()
        override fun getShortcutsByUser(userSerial: Long) = select("WHERE user = ?", userSerial)
        /**
         * Keeps only the fields that CachedShortcutItem takes, with rank widened to Long.
         */
        override fun getShortcutsForPackage(packageName: String, userSerial: Long) = select("WHERE package_name = ? AND user = ?", packageName, userSerial).map {
            CachedShortcutItem(it.type, it.shortcutId, it.timeStamp, it.packageName, it.user, it.flags, it.rank.toLong())
        }
        /**
         * null when the user has no shortcuts.
         */
        override fun getMaxIdForUser(userSerial: Long) = int("SELECT MAX(id) FROM Shortcut WHERE user = ?", userSerial)
        override fun getIdsForPackage(packageName: String, userSerial: Long) = ids("WHERE package_name = ? AND user = ?", packageName, userSerial).toIntArray()
        override fun removeShortcutsForUser(userId: Int) = exec("DELETE FROM Shortcut WHERE user = ?", userId)
        override fun getAllShortcuts() = select("ORDER BY id")
        override fun clearShortcuts() = exec("DELETE FROM Shortcut")
        override fun getIdsForUser(userId: Int) = ids("WHERE user = ?", userId)
        /**
         * Flag bits: 4 pinned, 2 dynamic, 1 manifest; a shortcut with several bits set appears in
         * each matching list.
         */
        override fun getPinnedShortcuts() = select("WHERE flags & 4 = 4") // ShortcutMapper.PINNED
        override fun getDynamicShortcuts() = select("WHERE flags & 2 = 2")
        override fun getManifestShortcuts() = select("WHERE flags & 1 = 1")
        /**
         * The id must exist: first() throws NoSuchElementException when no row matches.
         */
        override fun getShortcutAt(index: Int) = select("WHERE id = ?", index).first()
        override fun getIdByPackage(packageName: String, profileId: Long) = ids("WHERE package_name = ? AND user = ? ORDER BY id DESC", packageName, profileId).firstOrNull() // the newest
        override fun queryShortcuts(packageName: String, className: String, userSerial: Long) =
            select("WHERE package_name = ? AND class_name = ? AND user = ?", packageName, className, userSerial)
        override fun getShortcutsByComponent(packageName: String, className: String, userSerial: Long) = queryShortcuts(packageName, className, userSerial)
        override fun getShortcut(packageName: String, className: String, userSerial: Long) = queryShortcuts(packageName, className, userSerial).firstOrNull()
    }

    /** The stream's Post and VoteOption tables. */
    private inner class Posts : PostDataSource() {
        /**
         * The VoteOption rows of one post.
         */
        override fun getComments(postId: Int) =
            rows("SELECT id, post, data FROM VoteOption WHERE post = ?", postId) { VoteOptionEntity(it.getInt(0), it.getInt(1), it.getString(2)) }
        override fun removeComments(ids: List<Int>) = exec("DELETE FROM VoteOption WHERE id IN (${marks(ids.size)})", *ids.toTypedArray())
        /**
         * Posts whose ids are listed; ids without a row are skipped, and no order is set.
         */
        override fun getVotes(ids: List<Int>) =
            rows("SELECT id, title, type, flags, timestamp, img_url, content FROM Post WHERE id IN (${marks(ids.size)})", *ids.toTypedArray()) {
                PostEntity(it.getInt(0), it.getString(1), it.getString(2), it.getInt(3), it.getLong(4), it.stringOrNull(5), it.stringOrNull(6))
            }
        /**
         * Each option is inserted or replaced by its id; its post must already exist, since
         * foreign keys are on.
         */
        override fun setComments(comments: List<VoteOptionEntity>) = comments.forEach {
            exec("INSERT OR REPLACE INTO VoteOption (id, post, data) VALUES (?,?,?)", it.id, it.postId, it.data)
        }
        override fun addVote(post: PostEntity) = with(post) {
            // Replaces any post that has the same id.
            exec("INSERT OR REPLACE INTO Post (id, title, type, flags, timestamp, img_url, content) VALUES (?,?,?,?,?,?,?)", id, title, type, flags, timestamp, imgUrl, content)
        }
    }

    /** The CustomIcon table. */
    private inner class Icons : AbstractLogger() {
        /** The app's icon under that launcher icon pack was sent to the icon service (flag 2). */
        override fun notifyStatus(type: Int, message: String) =
            exec("UPDATE CustomIcon SET flags = flags | 2 WHERE item_id = ? AND launcher_icon_pack_package_name = ?", type, message)
        /** The apps' icons not sent yet. */
        override fun getEntries() = rows("SELECT item_id, icon_icon_pack_package_name, icon_resource_name, launcher_icon_pack_package_name FROM CustomIcon WHERE item_type = 0 AND flags & 2 = 0") {
            // The resource name may be NULL; both pack names are required by the schema.
            CustomIcon.IconKey(it.getInt(0), it.getString(1), it.stringOrNull(2), it.getString(3))
        }
        /**
         * The icon with the lowest suggestion_index; with no row, an IconData with no icon and
         * color 0 is returned instead of null.
         */
        override fun createEntry(type: Int, id: Int, key: String) =
            rows("SELECT icon, icon_color FROM CustomIcon WHERE item_type = ? AND item_id = ? AND launcher_icon_pack_package_name = ? ORDER BY suggestion_index", type, id, key) {
                CustomIcon.IconData(it.blobOrNull(0), it.getInt(1))
            }.firstOrNull() ?: CustomIcon.IconData(null, 0)
        override fun deleteEntries(type: Int, id: Int, key: String) =
            exec("DELETE FROM CustomIcon WHERE item_type = ? AND item_id = ? AND launcher_icon_pack_package_name = ?", type, id, key)
        override fun addEntry(entry: CustomIcon) = with(entry) {
            // The key is (item_id, item_type, launcher pack, suggestion_index), so a row for the
            // same slot is replaced.
            exec("INSERT OR REPLACE INTO CustomIcon (item_id, item_type, flags, icon_icon_pack_package_name, icon_resource_name, icon, icon_color, " +
                "launcher_icon_pack_package_name, suggestion_index, version) VALUES (?,?,?,?,?,?,?,?,?,?)",
                key.id, key.type, flags, iconPack, resourceName, data, color, launcherIconPack, suggestionIndex, version)
        }
    }

    companion object {
        /**
         * RoomOpenHelper stores this version in the file; an older stored version takes the
         * upgrade path.
         */
        const val VERSION = 48
        /**
         * Stored with the schema and compared with the file's stored hash when it opens.
         */
        private const val IDENTITY_HASH = "dralalio-launcher-48"
        /**
         * Every table that SCHEMA creates, used to drop, clear and observe them; a table added to
         * SCHEMA must be listed here too.
         */
        private val TABLES = arrayOf("Feed", "App", "Widget", "Shortcut", "Oc", "Post", "VoteOption", "Purchase", "CustomIcon", "ContextualProfile", "Notification")

        /** The tables of version 48, as the upgrades leave them. */
        private val SCHEMA = listOf(
            "CREATE TABLE IF NOT EXISTS Feed ('id' INTEGER NOT NULL, 'type' INTEGER NOT NULL, 'item_id' INTEGER NOT NULL, 'item_type' INTEGER NOT NULL, 'item_index' INTEGER NOT NULL, PRIMARY KEY('id','type','item_index'))",
            "CREATE TABLE IF NOT EXISTS App ('id' INTEGER NOT NULL, 'package_name' TEXT NOT NULL, 'class_name' TEXT NOT NULL, 'user' INTEGER NOT NULL, 'flags' INTEGER NOT NULL, 'icon' BLOB NOT NULL, 'icon_color' INTEGER NOT NULL, 'version_code' INTEGER NOT NULL, 'install_date' INTEGER NOT NULL, 'added_to_db_date' INTEGER NOT NULL, 'last_updated_date' INTEGER NOT NULL, 'label' TEXT NOT NULL, 'normalized_label' TEXT NOT NULL, 'categories' INTEGER NOT NULL, 'store_cat' INTEGER NOT NULL, 'usage' INTEGER NOT NULL, 'rank' INTEGER NOT NULL, PRIMARY KEY(id))",
            "CREATE UNIQUE INDEX IF NOT EXISTS app_entity_pcu_index ON App (package_name, class_name, user)",
            "CREATE TABLE IF NOT EXISTS Widget ('id' INTEGER NOT NULL, 'package_name' TEXT NOT NULL, 'class_name' TEXT NOT NULL, 'user' INTEGER NOT NULL, 'time_stamp' INTEGER NOT NULL, 'widget_id' INTEGER NOT NULL, 'width' INTEGER NOT NULL, 'height' INTEGER NOT NULL, 'alignment' INTEGER NOT NULL, 'label' TEXT NOT NULL, 'normalized_label' TEXT NOT NULL, 'flags' INTEGER NOT NULL, PRIMARY KEY(`id`))",
            "CREATE TABLE IF NOT EXISTS Shortcut (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `package_name` TEXT NOT NULL, `class_name` TEXT, `user` INTEGER NOT NULL, `shortcut_id` TEXT NOT NULL, `launch_intents` TEXT NOT NULL, `categories` TEXT NOT NULL, `label` TEXT NOT NULL, `original_label` TEXT, `normalized_label` TEXT NOT NULL, `flags` INTEGER NOT NULL, `icon` BLOB, `icon_color` INTEGER NOT NULL, `original_icon` BLOB, `original_icon_color` INTEGER NOT NULL, `time_stamp` INTEGER NOT NULL, `type` INTEGER NOT NULL, `fallback_app_id` INTEGER NOT NULL, `app_id` INTEGER NOT NULL, `usage` INTEGER NOT NULL, `icon_res` TEXT, `long_label` TEXT, `rank` INTEGER NOT NULL)",
            "CREATE TABLE IF NOT EXISTS Oc ('date' INTEGER NOT NULL, 'item_id' INTEGER NOT NULL, 'item_type' INTEGER NOT NULL, 'flags' INTEGER NOT NULL, PRIMARY KEY('date'))",
            "CREATE TABLE IF NOT EXISTS Post ('id' INTEGER NOT NULL, 'title' TEXT NOT NULL, 'type' TEXT NOT NULL, 'timestamp' INTEGER NOT NULL, 'img_url' TEXT, 'content' TEXT, 'flags' INTEGER NOT NULL, PRIMARY KEY('id'))",
            "CREATE TABLE IF NOT EXISTS VoteOption ('id' INTEGER NOT NULL, 'post' INTEGER NOT NULL, 'data' TEXT NOT NULL, PRIMARY KEY('id'), FOREIGN KEY('post') REFERENCES 'Post'('id') ON UPDATE CASCADE ON DELETE CASCADE)",
            "CREATE INDEX IF NOT EXISTS index_VoteOption_post ON VoteOption ('post')",
            "CREATE TABLE IF NOT EXISTS Purchase ('purchase_token' TEXT NOT NULL, 'sku' TEXT NOT NULL, 'purchase_time' INTEGER NOT NULL, 'order_id' TEXT NOT NULL, 'jwt' TEXT, 'flags' INTEGER NOT NULL, PRIMARY KEY('purchase_token'))",
            "CREATE TABLE IF NOT EXISTS CustomIcon ('item_id' INTEGER NOT NULL, 'item_type' INTEGER NOT NULL, 'flags' INTEGER NOT NULL, 'icon_icon_pack_package_name' TEXT NOT NULL, 'icon_resource_name' TEXT, 'icon' BLOB, 'icon_color' INTEGER NOT NULL, 'launcher_icon_pack_package_name' TEXT NOT NULL, 'suggestion_index' INTEGER NOT NULL, 'version' INTEGER NOT NULL, PRIMARY KEY ('item_id', 'item_type', 'launcher_icon_pack_package_name', 'suggestion_index'))",
            "CREATE INDEX IF NOT EXISTS index_CustomIcon_item_id_item_type ON CustomIcon ('item_id', 'item_type')",
            "CREATE INDEX IF NOT EXISTS index_CustomIcon_launcher_icon_pack_package_name ON CustomIcon ('launcher_icon_pack_package_name')",
            "CREATE TABLE IF NOT EXISTS ContextualProfile ('feed_type' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 'uuid' TEXT NOT NULL, 'flags' INTEGER NOT NULL, 'creation_time' INTEGER NOT NULL, 'last_trigger_time' INTEGER NOT NULL)",
            "CREATE UNIQUE INDEX IF NOT EXISTS index_ContextualProfile_uuid ON ContextualProfile (uuid)",
            "CREATE TABLE IF NOT EXISTS Notification ('key' TEXT NOT NULL, 'package' TEXT NOT NULL, 'user' INTEGER NOT NULL, 'post_time' INTEGER NOT NULL, 'reference_time' INTEGER NOT NULL, 'removed_time' INTEGER NOT NULL, 'time_zone_offset' INTEGER NOT NULL, 'channel_id' TEXT, 'parent_channel_id' TEXT, 'channel_name' TEXT, 'importance' INTEGER NOT NULL, 'sentiment' INTEGER, 'removed_reason' INTEGER NOT NULL, 'category' TEXT, 'shortcut_id' TEXT, 'flags' INTEGER NOT NULL, PRIMARY KEY ('key', 'post_time'))",
        )
    }
}
