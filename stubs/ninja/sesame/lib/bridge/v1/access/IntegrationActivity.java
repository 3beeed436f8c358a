// Stand-in for Sesame's bridge library (not served here; Sesame is another app): only the members
// that the launcher calls. It answers as a device without Sesame installed does.
package ninja.sesame.lib.bridge.v1.access;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import ninja.sesame.lib.bridge.v1.IntegrationOnComplete;
import ninja.sesame.lib.bridge.v1.Prefs;
import ninja.sesame.lib.bridge.v1.State;

/**
 * Asks Sesame to switch the integration on or off (or to confirm it). Without Sesame on the
 * device the request can't be made: the integration stays off and the caller hears so.
 */
public class IntegrationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = new Intent(getIntent()).setComponent(null).setPackage("ninja.sesame.app.edge");
        boolean enabled = getIntent().getBooleanExtra("isIntegrationEnabled", false);
        try {
            startActivity(request);
        } catch (ActivityNotFoundException e) {
            enabled = false;
            Prefs.putBoolean(this, "isIntegrationEnabled", false);
            State.integrationEnabled = false;
        }
        IntegrationOnComplete callback = State.integrationCallback;
        State.integrationCallback = null;
        if (callback != null) callback.onComplete(enabled);
        finish();
    }
}
