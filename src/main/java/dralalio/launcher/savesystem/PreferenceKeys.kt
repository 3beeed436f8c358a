/*
 * Holds the SharedPreferences key from which BooleanPreference reads its enabled flag.
 */
package dralalio.launcher.savesystem

object PreferenceKeys{
    val key = "dralalio.launcher.key.GROUP_SIMILAR_LETTERS"
}
