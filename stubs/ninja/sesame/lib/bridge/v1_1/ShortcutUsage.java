// Stand-in for Sesame's bridge library (not served here; Sesame is another app): only the members
// that the launcher calls. It answers as a device without Sesame installed does.
package ninja.sesame.lib.bridge.v1_1;

import ninja.sesame.lib.bridge.v1.SesameShortcut;

/** How often and how lately a Sesame shortcut was opened. */
public class ShortcutUsage {
    public SesameShortcut shortcut;
    public int openCount;
    public long lastOpened;
}
