// Stand-in for Sesame's bridge library (not served here; Sesame is another app): only the members
// that the launcher calls. It answers as a device without Sesame installed does.
package ninja.sesame.lib.bridge.v1;

import java.util.HashSet;
import java.util.Set;

/** The integration's state in this process. */
public final class State {
    public static boolean integrationEnabled = false;
    public static IntegrationOnComplete integrationCallback = null;
    public static final Set<String> knownPackages = new HashSet<>();

    private State() {}
}
