// Stand-in for Sesame's bridge library (not served here; Sesame is another app): only the members
// that the launcher calls. It answers as a device without Sesame installed does.
package ninja.sesame.lib.bridge.v1;

import java.util.ArrayList;
import java.util.List;

/** What one search through Sesame found. */
public class SearchResults {
    public int iter;
    public String queryTerm;
    public final List<SesameShortcut> appResults = new ArrayList<>();
    public final List<SesameShortcut> shortcutResults = new ArrayList<>();
    public final List<SesameShortcut> quickSearchResults = new ArrayList<>();
    public final List<SesameShortcut> suggestions = new ArrayList<>();
}
