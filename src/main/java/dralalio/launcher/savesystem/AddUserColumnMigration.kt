/*
 * Schema migration that tags every existing shortcut, widget, app and NSC row with the current
 * Android user's serial number, and makes app rows unique per user rather than per package and
 * class.
 */
package dralalio.launcher.savesystem

import android.content.Context
import android.os.Process
import android.os.UserManager
import androidx.sqlite.db.SupportSQLiteDatabase

internal class AddUserColumnMigration(private val context: Context) : (SupportSQLiteDatabase) -> Unit {
    override fun invoke(db: SupportSQLiteDatabase) {
        val userManager =
            context.getSystemService(Context.USER_SERVICE) as UserManager
        val serialNumber = userManager.getSerialNumberForUser(Process.myUserHandle())

        // The DEFAULT fills rows that already exist with this profile's serial number, so data
        // written before the migration belongs to the user who runs it.
        db.execSQL("ALTER TABLE ShortcutEntity ADD COLUMN user INTEGER NOT NULL DEFAULT $serialNumber")
        db.execSQL("ALTER TABLE WidgetEntity ADD COLUMN user INTEGER NOT NULL DEFAULT $serialNumber")
        db.execSQL("ALTER TABLE AppEntity ADD COLUMN user INTEGER NOT NULL DEFAULT $serialNumber")
        db.execSQL("ALTER TABLE NSCEntity ADD COLUMN user INTEGER NOT NULL DEFAULT $serialNumber")

        db.execSQL("DROP INDEX index_AppEntity_package_name_class_name")
        db.execSQL("CREATE UNIQUE INDEX index_AppEntity_package_name_class_name_user ON `AppEntity` (package_name, class_name, user)")
    }
}
