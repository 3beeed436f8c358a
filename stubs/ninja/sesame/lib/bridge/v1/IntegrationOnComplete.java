// Stand-in for Sesame's bridge library (not served here; Sesame is another app): only the members
// that the launcher calls. It answers as a device without Sesame installed does.
package ninja.sesame.lib.bridge.v1;

/** Called when Sesame has answered a request to switch the integration on or off. */
public interface IntegrationOnComplete {
    void onComplete(boolean enabled);
}
