/*
 * Holds one Choice together with one ShortcutResolver in read-only properties.
 */
package app.launcher

class PairHolder(val first: Choice, val second: ShortcutResolver)
