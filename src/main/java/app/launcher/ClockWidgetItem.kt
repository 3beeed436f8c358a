package app.launcher

import dralalio.launcher.core.LauncherComponent

/**
 * The glance row at the top of the home page: the clock and date (when shown), the next event and
 * the battery; [rows] is its height in rows, -2 while the favourite widget takes its place.
 */
class ClockWidgetItem(
    launcher: LauncherComponent,
    val showClock: Boolean,
    val showCalendar: Boolean,
    val swapped: Boolean,
    val rows: Int
) : BlacklistEntry(launcher, 2) {
    override fun type(): ClockType = ClockType.CLOCK

    /** A tap on the event part opens the calendar (the controller's openCalendar, which nothing called). */
    override fun handleTap(holder: ItemAdapter.BaseViewHolder, view: android.view.View): Boolean {
        if (view.id != dralalio.launcher.R.id.dat_container) return false
        launcher.drawerController.openCalendar()
        return true
    }

    override fun bindHolder(holder: ItemAdapter.BaseViewHolder) {
        val tile = holder as? AtAGlanceTile ?: return
        tile.clockView.visibility = if (showClock) android.view.View.VISIBLE else android.view.View.GONE
        tile.clockView.text = launcher.controller.getDisplayText()
        tile.dateView.text = launcher.controller.formatCurrentDate()
        tile.updateInfo()
    }
}
