/*
 * Ranks apps and shortcuts by weighted launches over the last 30 days. rankApps builds one entry
 * per app slot and per shortcut, and feeds each stored session into the matching entry. It then
 * keeps entries above a share of total usage, sorts them by tier, removes items already in the
 * pinned and widget feeds, and writes usage back to the database. windowStart, totalUsage and
 * minScore are set while rankApps runs and are read by UsageEntry.
 */
package app.launcher

import android.text.format.DateUtils
import dralalio.launcher.core.FullCoreComponent

class MostUsedApps(private val context: FullCoreComponent) {
    private var windowStart: Long = 0L
    private var totalUsage: Float = 0f
    private var minScore: Float = 0f

    private val showMostUsedApps: Boolean
            = context.preferences.getBoolean("dralalio.launcher.key.SHOW_MOST_USED_APPS", true)

    private val decay: DecayCurve = DecayCurve()

    fun rankApps(): RankedApps {
        val workspace = context.ratingPrompt
        val database = context.database

        val appSlots = workspace.getAppSlots()
        val slotCount = appSlots.size
        // Array index equals slot index, so type-0 session ids can index the array directly; empty
        // slots stay null.
        val appUsage = arrayOfNulls<UsageEntry>(slotCount)
        for (i in 0 until slotCount) {
            val app = appSlots[i]
            if (app != null) {
                val entry = UsageEntry(app)
                appUsage[i] = entry
            }
        }

        val shortcutUsage = ArrayList<UsageEntry>()
        for (shortcut in workspace.getShortcuts()) {
            val entry = UsageEntry(shortcut)

            shortcutUsage.add(entry)
        }

        val now = System.currentTimeMillis()
        val monthAgo = now - (30 * DateUtils.DAY_IN_MILLIS)
        windowStart = monthAgo

        val sessions = database.sessionDao().getUsage(monthAgo, now)
        for (session in sessions) {
            val itemId = session.key.id
            // type 0 points into the app slots, type 2 at a shortcut
            val entry = when (session.key.type) {
                // Ids outside the slot range match nothing, and their sessions are dropped at the
                // safe call below.
                0 -> if (itemId < slotCount) appUsage[itemId] else null
                2 ->
                    shortcutUsage.firstOrNull { it.app.info.id == itemId }
                else -> null
            }
            entry?.recordLaunch(session.launchTime)
        }

        val apps = ArrayList<UsageEntry>()
        // Set only after all sessions are recorded, so it is 3.5% of the full total, e.g. a total
        // of 40 gives 1.4.
        minScore = totalUsage * 0.035f

        for (entry in appUsage) {
            if (entry != null) {
                entry.updateScore()
                if (isEligible(entry)) {
                    apps.add(entry)
                }
            }
        }

        for (entry in shortcutUsage) {
            entry.updateScore()
            if (isEligible(entry)) {
                apps.add(entry)
            }
        }

        // Orders entries by descending tier.
        apps.sortWith(UsageComparator)

        val appsList = ArrayList<ItemInfo>()
        for (entry in apps) {
            val app = entry.app

            appsList.add(app)
        }

        // Items already shown in the pinned or widget feeds are not listed again.
        appsList.removeAll(context.shareModel.pinnedFeed.items)
        appsList.removeAll(context.shareModel.widgetFeed.items)

        val reporter = ErrorReporter
        // A failed write is only logged, and the ranking is still returned.
        try {
            database.itemDao().applyEntries(appUsage)
            database.shortcutDao().updateUsage(shortcutUsage)
        } catch (e: Exception) {
            reporter.logException(e)
        }

        // count is totalUsage in fixed point, scaled by 128.
        return RankedApps(appsList, toFixed(totalUsage))
    }

    /**
     * An entry needs the setting enabled, a score of at least minScore, at least 3 counted
     * launches, and a visible item, e.g. a high score with 2 launches fails.
     */
    private fun isEligible(entry: UsageEntry): Boolean {
        if (showMostUsedApps) {
            if (entry.score >= minScore) {
                if (entry.launchCount >= 3) {
                    return entry.app.isVisible()
                }
            }
        }

        return false
    }

    private fun monthsSince(time: Long): Double {
        // Fraction of a 30-day month since windowStart, so a launch 15 days into the window gives
        // 0.5.
        return (time - windowStart) / (30 * DateUtils.DAY_IN_MILLIS).toDouble()
    }

    class RankedApps(val apps: List<ItemInfo>, val count: Int)
    private object UsageComparator : Comparator<UsageEntry> {
        override fun compare(a: UsageEntry, b: UsageEntry): Int {
            // Tiers lie in 0..65534, so this subtraction cannot overflow.
            return (b.tier - a.tier)
        }
    }

    companion object {
        private fun toFixed(f: Float): Int {
            // Multiplies by 128 and truncates, e.g. 1.5 gives 192.
            return (f * (1 shl 7)).toInt()
        }
    }

    inner class UsageEntry(val app: ItemInfo) {
        var score: Float = 0f
            private set
        var tier: Int = 0
            private set
        private var lastLaunch: Long = 0L
        var launchCount: Int = 0
            private set

        fun updateScore() {
            // Scores below 1 get tier 0; otherwise, e.g., a score of 2.3 gives 294, capped at
            // 65534.
            this.tier = if (score < 1f) {
                0
            } else {
                toFixed(score).coerceAtMost(65534)
            }

            app.tier = tier
        }

        fun recordLaunch(time: Long) {
            // lastLaunch is pushed 10 minutes past each counted launch, so a session within those
            // 10 minutes, or any earlier session, is not counted.
            if (time >= lastLaunch) {
                val months = monthsSince(time)
                // Each launch adds the decay curve's value at its position in the window to both
                // this score and the shared total.
                val usage = decay.valueAt(months).toFloat()

                score += usage
                totalUsage += usage
                launchCount += 1

                lastLaunch = time + (DateUtils.MINUTE_IN_MILLIS * 10)
            }
        }
    }
}
