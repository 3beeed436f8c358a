package dralalio.launcher.savesystem

import android.app.Application
import android.content.Context
import android.os.Process
import android.os.UserManager
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

// The upgrade steps of the launcher's database, run on a real SQLite file.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MigrationsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Version 1 with empty callbacks leaves the file empty, so each test builds the old schema by
     * hand and runs a migration directly.
     */
    private val helper = FrameworkSQLiteOpenHelperFactory().create(
        SupportSQLiteOpenHelper.Configuration.builder(context).name("migrations-test")
            .callback(object : SupportSQLiteOpenHelper.Callback(1) {
                override fun onCreate(db: SupportSQLiteDatabase) {}
                override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {}
            }).build()
    )
    /**
     * The file is opened when the test instance is made, once per test.
     */
    private val db = helper.writableDatabase

    @After
    fun close() = helper.close()

    @Test
    fun version45KeepsTheShortcutsAndAddsTheirOriginalColumns() {
        // The Shortcut table as it stands before the step to 45.
        db.execSQL("CREATE TABLE Shortcut( 'id' INTEGER NOT NULL, 'package_name' TEXT NOT NULL, 'class_name' TEXT, 'user' INTEGER NOT NULL, 'shortcut_id' TEXT NOT NULL, 'launch_intents' TEXT NOT NULL, 'categories' TEXT NOT NULL, 'label' TEXT NOT NULL, 'normalized_label' TEXT NOT NULL, 'flags' INTEGER NOT NULL, 'icon' BLOB, 'icon_color' INTEGER NOT NULL, 'custom_icon' BLOB, 'custom_icon_color' INTEGER NOT NULL, 'time_stamp' INTEGER NOT NULL, 'type' INTEGER NOT NULL, 'fallback_app_id' INTEGER NOT NULL, 'app_id' INTEGER NOT NULL, 'usage' INTEGER NOT NULL, 'icon_res' TEXT, 'long_label' TEXT, 'rank' INTEGER NOT NULL, 'disabled_message' TEXT, 'disabled_reason' INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // One row with icon_color 5 and rank 4, to check that existing values survive the step.
        db.execSQL("INSERT INTO Shortcut VALUES (7, 'com.example', NULL, 0, 's1', 'intent', 'cat', 'Call', 'call', 0, NULL, 5, NULL, 0, 1, 0, 0, 3, 2, NULL, 'Call home', 4, NULL, 0)")

        CreateTablesMigration(db)

        // The new columns get defaults (original_label null, original_icon_color 0), and the old
        // columns keep their values.
        db.query("SELECT label, original_label, original_icon_color, icon_color, rank FROM Shortcut WHERE id = 7").use {
            assertTrue(it.moveToFirst())
            assertEquals("Call", it.getString(0))
            assertTrue(it.isNull(1))
            assertEquals(0, it.getInt(2))
            assertEquals(5, it.getInt(3))
            assertEquals(4, it.getInt(4))
        }
        // The same step also creates these three tables.
        for (table in listOf("Post", "VoteOption", "Purchase")) {
            // sqlite_master holds one row per table, so the count is 1 exactly when the table
            // exists.
            db.query("SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name = '$table'").use {
                it.moveToFirst()
                assertEquals(table, 1, it.getInt(0))
            }
        }
    }

    @Test
    fun version43FilesEveryRowUnderTheCurrentUser() {
        // Bare tables are enough here: the step only adds the user column to each.
        for (table in listOf("ShortcutEntity", "WidgetEntity", "NSCEntity")) {
            db.execSQL("CREATE TABLE $table (id INTEGER PRIMARY KEY)")
        }
        db.execSQL("CREATE TABLE AppEntity (id INTEGER PRIMARY KEY, package_name TEXT, class_name TEXT)")
        // The unique index on package and class is what the step has to widen with the user.
        db.execSQL("CREATE UNIQUE INDEX index_AppEntity_package_name_class_name ON AppEntity (package_name, class_name)")
        db.execSQL("INSERT INTO AppEntity VALUES (1, 'com.example', 'com.example.Main')")

        // The migration is built with the context, since it reads the current user, and is then
        // applied to the database.
        AddUserColumnMigration(context)(db)

        // Existing rows get the serial number of the user the code runs as.
        val serial = (context.getSystemService(Context.USER_SERVICE) as UserManager)
            .getSerialNumberForUser(Process.myUserHandle())
        db.query("SELECT user FROM AppEntity").use {
            assertTrue(it.moveToFirst())
            assertEquals(serial, it.getLong(0))
        }
        // The same activity of another user is a row of its own; of the same user it is refused.
        db.execSQL("INSERT INTO AppEntity VALUES (2, 'com.example', 'com.example.Main', ${serial + 1})")
        // Any failure counts, since only refusal of the duplicate is checked.
        val refused = runCatching {
            db.execSQL("INSERT INTO AppEntity VALUES (3, 'com.example', 'com.example.Main', $serial)")
        }
        assertTrue(refused.isFailure)
    }
}
