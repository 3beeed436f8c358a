/*
 * Each call builds a new string-keyed LruCache of SesameShortcutInfo, capped at 64 entries.
 */
package dralalio.launcher.sesame

import android.util.LruCache

internal object LruCacheFactory : () -> LruCache<String, SesameShortcutInfo> {
    override fun invoke(): LruCache<String, SesameShortcutInfo> = LruCache<String, SesameShortcutInfo>(64)
}
