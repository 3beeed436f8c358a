/*
 * Starts the home screen with an animation and finishes right away, so this activity shows no
 * screen of its own.
 */
package dralalio.launcher.sesame

import android.app.Activity
import android.os.Bundle
import dralalio.launcher.util.LauncherShortcuts

class SesameConfigActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LauncherShortcuts.startHomeWithAnimation(this)
        finish()
    }
}
