/*
 * Binds a launcher tile that exposes clock and date views and shows a calendar event line with its
 * time range, weather text with an icon, and a battery percentage with a charging badge. The
 * constructor looks up each child view, wires click and long-click handling through the item info,
 * and renders once through updateInfo. updateInfo reads the current glance snapshot from the
 * drawer controller, compares it with the last rendered one, and redraws only the sections that
 * differ. A touch listener on the whole tile also forwards each finger release to the wallpaper as
 * a tap at the same screen position.
 */
package app.launcher

import androidx.core.content.ContextCompat
import android.graphics.Point
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import dralalio.launcher.core.LauncherComponent

class AtAGlanceTile(
    component: LauncherComponent,
    itemInfo: ItemInfo2,
    parent: ViewGroup
) : ItemAdapter.BaseViewHolder(
    component, itemInfo,
    LayoutInflater.from(parent.context).inflate(2131558497, parent, false)
) {

    val clockView: TextView = itemView.findViewById(R.id.dat_time)
    val dateView: TextView = itemView.findViewById(R.id.dat_date)

    private val thumbnail: ImageView = itemView.findViewById(R.id.google_weather_box)
    private val detail: TextView = itemView.findViewById(R.id.google_weather_details)

    private val batteryTextView: TextView = itemView.findViewById(R.id.google_weather_age)
    private val badge: ImageView = itemView.findViewById(R.id.google_weather_badge)

    val primaryEventView: TextView = itemView.findViewById(R.id.google_weather_temperature)
    private val secondaryEventView: TextView = itemView.findViewById(R.id.google_weather_unit)

    val agendaContainer: View = itemView.findViewById(R.id.dat_container)

    /**
     * Last snapshot rendered; null before the first updateInfo call, so every non-null section of
     * the first snapshot counts as changed.
     */
    private var currentState: AtAGlanceController.AtAGlanceInfo? = null

    /**
     * Turns a finger release on the tile into a wallpaper tap, so the wallpaper reacts as if
     * touched there.
     */
    private class ItemTouchListener(
        private val component: LauncherComponent
    ) : View.OnTouchListener {
        override fun onTouch(view: View, event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_UP) {
                val dispatchLocation = IntArray(2)
                for (i in dispatchLocation.indices) {
                    dispatchLocation[i] = 0
                }
                view.getLocationOnScreen(dispatchLocation)
                // Screen position is the view's on-screen origin plus the touch offset inside it,
                // truncated: origin (100, 200) and touch (10.7, 5.2) give (110, 205).
                val dispatchPoint = Point(dispatchLocation[0], dispatchLocation[1])
                val pointerIndex = event.actionIndex
                dispatchPoint.x += event.getX(pointerIndex).toInt()
                dispatchPoint.y += event.getY(pointerIndex).toInt()
                // The lambda skips references whose activity is already gone or has no window
                // token yet.
                component.activityEventHub.notifyActivities { reference ->
                    val activity = reference.get()
                    if (activity != null) {
                        val windowToken = activity.windowToken
                        if (windowToken != null) {
                            component.wallpaperManager.sendWallpaperTap(
                                windowToken,
                                dispatchPoint
                            )
                        }
                    }
                }
            }
            // Returning false leaves the event unconsumed, so the click and long-click listeners
            // bound in init still receive it.
            return false
        }
    }

    init {
        itemInfo.bindClickListener(this, clockView)
        itemInfo.bindClickListener(this, agendaContainer)
        itemInfo.bindLongClickListener(this, clockView)
        itemInfo.bindLongClickListener(this, agendaContainer)
        clockView.typeface = component.textEditor.fontSet.light
        val context = itemView.context
        val drawable = MediaIcon(
            ContextCompat.getColor(context, 2131230922)
        )
        drawable.attachTo(context)
        badge.setImageDrawable(drawable)
        updateInfo()
        itemView.setOnTouchListener(ItemTouchListener(component))
    }

    fun updateInfo() {
        val info = component.drawerController.glanceInfo

        val prevInfo = currentState

        // Separate for times

        val prevWeather = prevInfo?.calendarEvent
        val newWeather = info.calendarEvent
        
        val now = System.currentTimeMillis()

        // The time-range text depends on the current time, so an event shown now is redrawn on
        // every call even when unchanged.
        if (prevWeather != newWeather || (newWeather != null && newWeather.isShownAt(now))) {
            val successfulWeather = newWeather != null

            val newForecast = if (successfulWeather) newWeather!!.forecast else null
            if (newForecast.isNullOrEmpty()) {
                primaryEventView.visibility = View.GONE
            } else {
                primaryEventView.visibility = View.VISIBLE
                primaryEventView.text = newForecast
            }

            val newTempRange = if (successfulWeather) newWeather!!.formatTimeRange(now) else null
            if (newTempRange.isNullOrEmpty()) {
                secondaryEventView.visibility = View.GONE
            } else {
                secondaryEventView.visibility = View.VISIBLE
                secondaryEventView.text = newTempRange
            }
        }

        // Runs after the event block on purpose, so the time-range refresh still happens when the
        // snapshot is equal.
        if (currentState == info) {
            return
        }

        val prevEvent = prevInfo?.weather
        val newEvent = info.weather
        if (prevEvent != newEvent) {
            val successfulEvent = newEvent != null
            val eventName = if (successfulEvent) newEvent!!.description else null
            if (eventName.isNullOrEmpty()) {
                detail.visibility = View.GONE
            } else {
                detail.visibility = View.VISIBLE
                detail.text = eventName
            }

            // The icon is cleared as well as hidden when there is no weather, so no stale drawable
            // stays in the view.
            thumbnail.visibility = if (successfulEvent) View.VISIBLE else View.GONE
            thumbnail.setImageDrawable(
                if (successfulEvent) newEvent!!.loadIcon(itemView.context) else null
            )
        }

        val prevBattery = prevInfo?.battery
        val newBattery = info.battery
        if (prevBattery != newBattery) {
            val newBatteryString = newBattery?.percentage
            if (newBatteryString.isNullOrEmpty()) {
                batteryTextView.visibility = View.GONE
            } else {
                batteryTextView.visibility = View.VISIBLE
                batteryTextView.text = newBatteryString
            }
            // The badge shows only while charging, independent of whether a percentage string
            // exists.
            badge.visibility =
                if (newBattery != null && newBattery.isCharging) View.VISIBLE else View.GONE
        }

        // Stored only after every section is drawn, so the next call compares against what is on
        // screen.
        currentState = info
    }

    override fun toString(): String {
        return "DgvlzxaLevE4U1sIb5RB{" + super.toString() + "}"
    }

    /**
     * Always reports this tile as swipeable.
     */
    override fun canSwipe(): Boolean {
        return true
    }
}
