package app.launcher

/**
 * oc is nullable, so a count can exist without an opening.
 */
data class OcWithCount(val oc: Oc?, val count: Int)

/** A row of the Oc table (one opening). */
typealias Oc = UsageStatsSource.Session
