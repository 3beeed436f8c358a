// Stand-in for Sesame's bridge library (not served here; Sesame is another app): only the members
// that the launcher calls. It answers as a device without Sesame installed does.
package ninja.sesame.lib.bridge.v1;

import android.net.Uri;

/** Where Sesame and the launcher find each other's content. */
public final class Contract {
    /** The launcher's own provider of shortcut icons, set when the integration connects. */
    public static String authority = null;
    /** Sesame's provider that tells whether it allowed the integration. */
    public static final Uri contentUri = Uri.parse("content://ninja.sesame.app.edge.integration/status");

    private Contract() {}
}
