// Stand-in for Sesame's bridge library (not served here; Sesame is another app): only the members
// that the launcher calls. It answers as a device without Sesame installed does.
package ninja.sesame.lib.bridge.v1.access;

import android.app.Activity;
import android.os.Bundle;

import ninja.sesame.lib.bridge.v1.ShortcutIcons;

/** Receives the intents that Sesame relays back to the launcher, and starts what they name. */
public class RelayActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ("shortcutInfo".equals(getIntent().getStringExtra("relay_type"))) {
            ShortcutIcons.handleRelay(this, getIntent());
        }
        finish();
    }
}
