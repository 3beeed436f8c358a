package dralalio.launcher.ui

import android.app.Activity
import android.os.Bundle

/**
 * A second home activity, disabled in the manifest: enabling it for a moment makes the system ask
 * again which app is the home app (see LauncherShortcuts). Started on its own, it just closes.
 */
class FakeActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
