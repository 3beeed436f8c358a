package app.launcher

class PairHolder(val first: PrefKeys, val second: ShortcutResolver)
