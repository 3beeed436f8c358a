/*
 * Gives each installation a random UUID, stored in preferences on the first load and read back
 * afterwards, paired with the app's package name.
 */
package dralalio.launcher.purchase

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import java.util.UUID

/** This installation's identity, which the purchase server receives with each verification. */
object ClientIdentity {
    class Data(val installId: String, val packageName: String)

    fun load(context: Context, prefs: SharedPreferences): Data {
        /**
         * A missing key, as after the app's data is cleared, creates and saves a new id.
         */
        val id = prefs.getString(KEY, null) ?: UUID.randomUUID().toString().also { prefs.edit { putString(KEY, it) } }
        return Data(id, context.packageName)
    }

    private const val KEY = "dralalio.launcher.key.INSTALL_ID"
}
