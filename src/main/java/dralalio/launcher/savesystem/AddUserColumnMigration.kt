package dralalio.launcher.savesystem

import android.content.Context
import android.os.Process
import android.os.UserManager
import app.launcher.SqlDatabase

internal class AddUserColumnMigration(private val context: Context) : (SqlDatabase) -> Unit {
    override fun invoke(db: SqlDatabase) {
        val userManager =
            context.getSystemService(Context.USER_SERVICE) as UserManager
        val serialNumber = userManager.getSerialNumberForUser(Process.myUserHandle())

        db.execSql("ALTER TABLE ShortcutEntity ADD COLUMN user INTEGER NOT NULL DEFAULT $serialNumber")
        db.execSql("ALTER TABLE WidgetEntity ADD COLUMN user INTEGER NOT NULL DEFAULT $serialNumber")
        db.execSql("ALTER TABLE AppEntity ADD COLUMN user INTEGER NOT NULL DEFAULT $serialNumber")
        db.execSql("ALTER TABLE NSCEntity ADD COLUMN user INTEGER NOT NULL DEFAULT $serialNumber")

        db.execSql("DROP INDEX index_AppEntity_package_name_class_name")
        db.execSql("CREATE UNIQUE INDEX index_AppEntity_package_name_class_name_user ON `AppEntity` (package_name, class_name, user)")
    }
}
