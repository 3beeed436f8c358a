/*
 * Builds the user's own Person from a notification extras bundle. On Pie and later it converts the
 * stored platform Person; earlier it builds one from the self display name alone. The result is
 * null when that key is absent.
 */
package dralalio.launcher.notification

import android.os.Bundle
import androidx.core.app.Person
import dralalio.launcher.util.SdkVersionFlags

internal class SelfSenderFactory(private val bundle: Bundle) : () -> Person? {

  override fun invoke(): Person? {
    var person: Person? = null
    if (SdkVersionFlags.isAtLeastPie) {
      bundle.getParcelable<android.app.Person>("android.messagingUser")
          ?.let { person = Person.fromAndroidPerson(it) }
    } else {
      bundle.getCharSequence("android.selfDisplayName")
          ?.let { person = Person.Builder().setName(it).build() }
    }
    return person
  }
}
