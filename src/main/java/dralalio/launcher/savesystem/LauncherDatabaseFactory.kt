/*
 * Builds the app's Room database and registers the schema migration steps from version 40 up to
 * 48, plus one step back from 48 to 47. Each step is a CallbackMigration that wraps a function
 * running SQL on the open SupportSQLiteDatabase. Room chains together the steps whose start and
 * end versions link the stored version to the target. Most steps run inline SQL, while the 42→43
 * and 44→45 steps hand off to AddUserColumnMigration and CreateTablesMigration. Within a step,
 * statements run in the order written, and several steps depend on that order.
 */
package dralalio.launcher.savesystem

import android.content.Context
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object LauncherDatabaseFactory {
    /**
     * Every call builds a new database object for the file named "DataBase", so a caller that
     * needs one shared instance must keep it itself. No destructive fallback is set, so if no
     * chain of these steps links the stored version to the target, Room throws instead of wiping
     * the data.
     */
    fun buildDatabase(context: Context): Database {
        // Room picks steps by their version pairs. A file at 45 opened as 48 runs 45→46, then
        // 46→47, then 47→48. The 48→47 entry is used only when the target is lower than the stored
        // version.
        return Room.databaseBuilder(context, Database::class.java, "DataBase").addMigrations(
            CallbackMigration(40, 41) { db: SupportSQLiteDatabase ->
                db.execSQL("DROP INDEX index_NShortcutEntity_shortcut_id")
            },
            CallbackMigration(41, 42) { db: SupportSQLiteDatabase ->
                db.execSQL("ALTER TABLE AppEntity ADD COLUMN rank INTEGER NOT NULL DEFAULT 0")
            },
            CallbackMigration(42, 43, AddUserColumnMigration(context)),
            CallbackMigration(43, 44) { db: SupportSQLiteDatabase ->
                db.execSQL("CREATE TABLE IF NOT EXISTS Feed ( 'id' INTEGER NOT NULL, 'type' INTEGER NOT NULL, 'item_id' INTEGER NOT NULL, 'item_type' INTEGER NOT NULL,'item_index' INTEGER NOT NULL, PRIMARY KEY('id','type','item_index'))")
                db.execSQL("CREATE TABLE IF NOT EXISTS App ( 'id' INTEGER NOT NULL, 'package_name' TEXT NOT NULL, 'class_name' TEXT NOT NULL, 'user' INTEGER NOT NULL, 'flags' INTEGER NOT NULL, 'icon' BLOB NOT NULL, 'icon_color' INTEGER NOT NULL, 'version_code' 'INTEGER' NOT NULL, 'install_date' INTEGER NOT NULL, 'added_to_db_date' INTEGER NOT NULL, 'last_updated_date' INTEGER NOT NULL, 'label' TEXT NOT NULL, 'normalized_label' TEXT NOT NULL, 'categories' INTEGER NOT NULL, 'store_cat' INTEGER NOT NULL, 'usage' INTEGER NOT NULL, 'rank' INTEGER NOT NULL, PRIMARY KEY(id))")
                db.execSQL("CREATE TABLE IF NOT EXISTS Widget ( 'id' INTEGER NOT NULL, 'package_name' TEXT NOT NULL, 'class_name' TEXT NOT NULL, 'user' INTEGER NOT NULL, 'time_stamp' INTEGER NOT NULL, 'widget_id' INTEGER NOT NULL, 'width' INTEGER NOT NULL, 'height' INTEGER NOT NULL, 'alignment' INTEGER NOT NULL, 'label' TEXT NOT NULL, 'normalized_label' TEXT NOT NULL, 'flags' INTEGER NOT NULL, PRIMARY KEY(`id`))")
                db.execSQL("CREATE TABLE IF NOT EXISTS Shortcut( 'id' INTEGER NOT NULL, 'package_name' TEXT NOT NULL, 'class_name' TEXT, 'user' INTEGER NOT NULL, 'shortcut_id' TEXT NOT NULL, 'launch_intents' TEXT NOT NULL, 'categories' TEXT NOT NULL, 'label' TEXT NOT NULL, 'normalized_label' TEXT NOT NULL, 'flags' INTEGER NOT NULL, 'icon' BLOB, 'icon_color' INTEGER NOT NULL, 'custom_icon' BLOB, 'custom_icon_color' INTEGER NOT NULL, 'time_stamp' INTEGER NOT NULL, 'type' INTEGER NOT NULL, 'fallback_app_id' INTEGER NOT NULL, 'app_id' INTEGER NOT NULL, 'usage' INTEGER NOT NULL, 'icon_res' TEXT, 'long_label' TEXT, 'rank' INTEGER NOT NULL, 'disabled_message' TEXT, 'disabled_reason' INTEGER NOT NULL, PRIMARY KEY(`id`))")
                db.execSQL("CREATE TABLE IF NOT EXISTS Oc ( 'date' INTEGER NOT NULL, 'item_id' INTEGER NOT NULL, 'item_type' INTEGER NOT NULL, 'flags' INTEGER NOT NULL, PRIMARY KEY('date'))")
                // Feed takes its id from the old feed_type and its item_id from the old row id,
                // and type is fixed at 0. An old row (id 5, feed_type 3, feed_index 2, type 1)
                // becomes (id 3, type 0, item_id 5, item_type 1, item_index 2). Two old rows that
                // share feed_type and feed_index would break the (id, type, item_index) key, and
                // the insert would fail.
                db.execSQL("INSERT INTO Feed (id, type, item_index, item_id, item_type) SELECT feed_type, 0, feed_index, id, type FROM FeedEntity")
                // Several columns are renamed during the copy: icon_color_vibrant becomes
                // icon_color, usage_rank becomes usage, app_type becomes categories, modified_icon
                // becomes icon, and corrected_label becomes normalized_label. store_cat starts at
                // 0 for every row.
                db.execSQL("INSERT INTO App (id, package_name, class_name, user, flags, icon_color, version_code, install_date, added_to_db_date, last_updated_date, usage ,rank, store_cat, categories,icon,label,normalized_label) SELECT id, package_name, class_name, user, flags, icon_color_vibrant, version_code, install_date, added_to_db_date, last_updated_date, usage_rank, rank, 0, app_type, modified_icon, label, corrected_label FROM AppEntity")
                // Each OcEntity row keeps its date as the primary key and its id as item_id, with
                // item_type fixed at 0 and flags at 1.
                db.execSQL("INSERT INTO Oc (date, item_id, item_type, flags) SELECT date, id, 0, 1 FROM OcEntity")
                // This runs after the copy, so Feed rows that arrived with id 24 end up with id 7.
                // If it ran before the copy, it would match no rows.
                db.execSQL("UPDATE Feed SET id = 7 WHERE id = 24")
                // The old tables are dropped only after the INSERT ... SELECT statements above
                // have read AppEntity, FeedEntity and OcEntity. Moving a drop before its copy
                // would make that copy fail with a missing table.
                db.execSQL("DROP TABLE AppEntity")
                db.execSQL("DROP TABLE FeedEntity")
                db.execSQL("DROP TABLE WidgetEntity")
                db.execSQL("DROP TABLE NSCEntity")
                db.execSQL("DROP TABLE ShortcutEntity")
                db.execSQL("DROP TABLE OcEntity")
                // The index is built after App is filled. If AppEntity held two rows with the same
                // package_name, class_name and user, this statement fails, and the whole step
                // fails with it.
                db.execSQL("CREATE UNIQUE INDEX app_entity_pcu_index ON App (package_name, class_name, user)")
            },
            CallbackMigration(44, 45, CreateTablesMigration),
            CallbackMigration(45, 46) { db: SupportSQLiteDatabase ->
                db.execSQL("UPDATE Widget SET alignment = 0 WHERE alignment = 1")
                // Order matters here: the first update turns 1 into 0, then this one turns the old
                // 2 into 1. If the two were swapped, a 2 would become 1 and then 0, merging both
                // values.
                db.execSQL("UPDATE Widget SET alignment = 1 WHERE alignment = 2")
            },
            CallbackMigration(46, 47) { db: SupportSQLiteDatabase ->
                db.execSQL(
                    """
                        CREATE TABLE IF NOT EXISTS CustomIcon (
                            'item_id' INTEGER NOT NULL,
                            'item_type' INTEGER NOT NULL,
                            'flags' INTEGER NOT NULL,
                            'icon_icon_pack_package_name' TEXT NOT NULL,
                            'icon_resource_name' TEXT,
                            'icon' BLOB,
                            'icon_color' INTEGER NOT NULL,
                            'launcher_icon_pack_package_name' TEXT NOT NULL,
                            'suggestion_index' INTEGER NOT NULL,
                            'version' INTEGER NOT NULL,
                            PRIMARY KEY ('item_id', 'item_type', 'launcher_icon_pack_package_name', 'suggestion_index')
                        )
                        """
                )
                // This index is not unique, because one (item_id, item_type) pair may have several
                // rows that differ in launcher_icon_pack_package_name or suggestion_index, as the
                // primary key allows.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_CustomIcon_item_id_item_type ON CustomIcon ('item_id', 'item_type')")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_CustomIcon_launcher_icon_pack_package_name ON CustomIcon ('launcher_icon_pack_package_name')")
                // feed_type is an AUTOINCREMENT key, so SQLite assigns it on insert and never
                // reuses the values of deleted rows.
                db.execSQL(
                    """
                        CREATE TABLE IF NOT EXISTS ContextualProfile (
                            'feed_type' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 
                            'uuid' TEXT NOT NULL,
                            'flags' INTEGER NOT NULL,
                            'creation_time' INTEGER NOT NULL,
                            'last_trigger_time' INTEGER NOT NULL
                        )
                        """
                )
                // The index is unique, so inserting a second profile with an existing uuid fails.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_ContextualProfile_uuid ON ContextualProfile (uuid)")
            },
            CallbackMigration(47, 48) { db: SupportSQLiteDatabase ->
                db.execSQL(
                    """
                        CREATE TABLE IF NOT EXISTS Notification (
                            'key' TEXT NOT NULL,
                            'package' TEXT NOT NULL,
                            'user' INTEGER NOT NULL,
                            'post_time' INTEGER NOT NULL,
                            'reference_time' INTEGER NOT NULL,
                            'removed_time' INTEGER NOT NULL,
                            'time_zone_offset' INTEGER NOT NULL,
                            'channel_id' TEXT,
                            'parent_channel_id' TEXT,
                            'channel_name' TEXT,
                            'importance' INTEGER NOT NULL,
                            'sentiment' INTEGER,
                            'removed_reason' INTEGER NOT NULL,
                            'category' TEXT,
                            'shortcut_id' TEXT,
                            'flags' INTEGER NOT NULL,
                            PRIMARY KEY ('key', 'post_time')
                        )
                        """
                )
            },
            // Downgrade path: removes the table added in version 48
            CallbackMigration(48, 47) { db: SupportSQLiteDatabase ->
                db.execSQL(
                    "DROP TABLE Notification"
                )
            }
        ).build()
    }

    /**
     * Adapts a plain function to Room's Migration. The two versions go to the superclass, where
     * Room reads them to chain steps, and the function holds the SQL.
     */
    class CallbackMigration(
        startVersion: Int,
        endVersion: Int,
        private val action: (SupportSQLiteDatabase) -> Unit
    ) : Migration(startVersion, endVersion) {
        /**
         * Room calls this when this step's version pair lies on the upgrade or downgrade path. An
         * exception thrown by the action propagates, and opening the database fails.
         */
        override fun migrate(database: SupportSQLiteDatabase) {
            action(
                database
            )
        }
    }
}
