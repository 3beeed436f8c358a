// Stand-in for Sesame's bridge library (not served here; Sesame is another app): only the members
// that the launcher calls. It answers as a device without Sesame installed does.
package ninja.sesame.lib.bridge.v1;

/** Called with the results once their suggestions are added. */
public interface SuggestOnComplete {
    void onComplete(SearchResults results);
}
