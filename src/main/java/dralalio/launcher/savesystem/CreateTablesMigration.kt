/*
 * Migration that adds the Post, VoteOption and Purchase tables and rebuilds Shortcut with
 * original_label, original_icon and original_icon_color columns. The new tables use IF NOT EXISTS.
 * The Shortcut rebuild copies rows into ShortcutNew, drops the old table and renames the new one,
 * so these steps must run in that order.
 */
package dralalio.launcher.savesystem

import androidx.sqlite.db.SupportSQLiteDatabase

internal object CreateTablesMigration : (SupportSQLiteDatabase) -> Unit {
    override fun invoke(db: SupportSQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS Post " +
                    "('id' INTEGER NOT NULL, " +
                    "'title' TEXT NOT NULL, " +
                    "'type' TEXT NOT NULL, " +
                    "'timestamp' INTEGER NOT NULL, " +
                    "'img_url' TEXT, " +
                    "'content' TEXT, " +
                    "'flags' INTEGER NOT NULL, " +
                    "PRIMARY KEY('id'))"
        )

        // Each vote option points at its Post. The cascades mean that deleting or renumbering a
        // post deletes or renumbers its options.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS VoteOption " +
                    "('id' INTEGER NOT NULL, " +
                    "'post' INTEGER NOT NULL, " +
                    "'data' TEXT NOT NULL, " +
                    "PRIMARY KEY('id'), FOREIGN KEY('post') REFERENCES 'Post'('id') ON UPDATE CASCADE ON DELETE CASCADE)"
        )

        // Indexes the foreign key column, so cascades and per-post lookups need not scan the whole
        // table.
        db.execSQL(
            "CREATE INDEX index_VoteOption_post ON VoteOption ('post')"
        )

        // Purchases are keyed by their token, so each token holds at most one row.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS Purchase " +
                    "(" +
                    "'purchase_token' TEXT NOT NULL," +
                    "'sku' TEXT NOT NULL, " +
                    "'purchase_time' INTEGER NOT NULL, " +
                    "'order_id' TEXT NOT NULL, " +
                    "'jwt' TEXT, " +
                    "'flags' INTEGER NOT NULL, " +
                    "PRIMARY KEY('purchase_token'))"
        )

        // Rebuild the Shortcut table so it gains the original_* columns
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS ShortcutNew (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `package_name` TEXT NOT NULL, `class_name` TEXT, `user` INTEGER NOT NULL, `shortcut_id` TEXT NOT NULL, `launch_intents` TEXT NOT NULL, `categories` TEXT NOT NULL, `label` TEXT NOT NULL, `original_label` TEXT, `normalized_label` TEXT NOT NULL, `flags` INTEGER NOT NULL, `icon` BLOB, `icon_color` INTEGER NOT NULL, `original_icon` BLOB, `original_icon_color` INTEGER NOT NULL, `time_stamp` INTEGER NOT NULL, `type` INTEGER NOT NULL, `fallback_app_id` INTEGER NOT NULL, `app_id` INTEGER NOT NULL, `usage` INTEGER NOT NULL, `icon_res` TEXT, `long_label` TEXT, `rank` INTEGER NOT NULL)"
        )

        // Old rows get NULL for original_label and original_icon, and 0 for original_icon_color,
        // which is NOT NULL in the new table. Ids and all other columns copy across unchanged.
        db.execSQL(
            "INSERT INTO ShortcutNew (id, package_name, class_name, user, shortcut_id, launch_intents, categories, label, original_label, normalized_label, flags, icon, icon_color, original_icon, original_icon_color, time_stamp, type, fallback_app_id, app_id, usage, icon_res, long_label, rank) " +
                    "SELECT id, package_name, class_name, user, shortcut_id, launch_intents, categories, label, NULL,           normalized_label, flags, icon, icon_color, NULL,          0,                   time_stamp, type, fallback_app_id, app_id, usage, icon_res, long_label, rank FROM Shortcut"
        )

        db.execSQL(
            "DROP TABLE Shortcut"
        )

        // Renaming last gives the rebuilt table the name Shortcut once the old table is gone.
        db.execSQL(
            "ALTER TABLE ShortcutNew RENAME TO Shortcut"
        )
    }

}
