// Stand-in for Sesame's bridge library (not served here; Sesame is another app): only the members
// that the launcher calls. It answers as a device without Sesame installed does.
package ninja.sesame.lib.bridge.v1;

/** Tells whether the connection to Sesame's service came up or went away. */
public interface SesameInitOnComplete {
    void onConnect();

    void onDisconnect();
}
