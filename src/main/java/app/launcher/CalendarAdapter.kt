/*
 * Builds the launcher's agenda list from one EventSource: a horizontal weather strip, one header
 * per day, calendar events and action buttons, each an Item subclass that BaseItemAdapter binds by
 * layout id. reload() does all of the work. It reads the forecast and events, fills the nested
 * HourlyWeatherAdapter, expands multi-day events into one item per remaining day, merges day
 * headers through a HashSet and hands the combined list to itemList. Items order themselves by
 * DayKey, then by ItemType ordinal, then by per-type tie-breakers. Click handlers that leave the
 * launcher call registerRefreshOnStart, so the list is rebuilt after the user returns.
 */
package app.launcher

import androidx.core.content.ContextCompat
import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.provider.CalendarContract
import android.text.SpannableStringBuilder
import android.text.format.DateFormat
import android.text.style.ImageSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.backend.model.common.DailyTemperatures
import dralalio.launcher.backend.model.common.DailyWeatherDataPoint
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.savesystem.AppEnvironment
import dralalio.launcher.notification.RelativeTimeFormatter
import dralalio.launcher.purchase.PurchaseSource
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.ViewAnimations
import dralalio.launcher.ui.BaseItemAdapter
import weather.WeatherManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.ArrayList
import java.util.Calendar
import java.util.HashSet
import java.util.Locale
import java.util.Random
import kotlin.math.roundToInt

/**
 * hasCalendarPermission is a constructor value that never changes, so the buttons it selects in
 * reload() and bottomButtons() stay the same for the life of this adapter instance.
 */
class CalendarAdapter(
    private val core: LauncherComponent,
    private val context: Context,
    private val dataSource: EventSource,
    private val hasCalendarPermission: Boolean
) : BaseItemAdapter<CalendarAdapter.Item>(Item::class.java) {

    /**
     * Written only through setRefreshing. While it is true, the callback from
     * registerRefreshOnStart still calls dataSource.refresh() but skips its own awaitEnd and
     * reload.
     */
    private var refreshPending: Boolean = false
    /**
     * The same object as context; getContext() returns it to the base adapter.
     */
    private val appContext: Context = context
    private val locale: Locale = Locale.getDefault()
    /**
     * Used as the tint for events whose color is 0.
     */
    private val accentColor: Int = ContextCompat.getColor(context, R.color.accent)
    /**
     * Set again at the start of each reload(). It is the "now" used to drop ended events, to key
     * today's header and the hourly row, and to compute the ">N" label in addMinutelyItems.
     */
    private var lastUpdateTime: Long = System.currentTimeMillis()
    /**
     * Today's day key; the add-event button is placed on it.
     */
    private var today: DayKey = DayKey(lastUpdateTime)
    /**
     * One nested adapter, shared by every HourlyViewHolder. reload() replaces its items instead of
     * creating a new one.
     */
    private val adapter = HourlyWeatherAdapter(context, core.navigator)

    /**
     * Property initializers run in declaration order before this block, so adapter, accentColor
     * and the time fields already exist when reload() reads them. dataSource must be ready at
     * construction time.
     */
    init {
        reload()
    }

    /**
     * Base ordering: the earlier day comes first. On the same day the lower ItemType ordinal comes
     * first, so the hourly row precedes the header, the header precedes events, and events precede
     * buttons. Subclasses break the remaining ties.
     */
    abstract class Item(
        private val dayKey: DayKey,
        type: ItemType
    ) : ItemDiffer.Diffable<Item> {
        constructor(timeMillis: Long, type: ItemType) : this(DayKey(timeMillis), type)

        /**
         * Only the ordinal is kept, so reordering the ItemType constants changes the list order.
         */
        private val typeOrdinal = type.ordinal

        override fun compareTo(other: Item): Int {
            val dateComparison = dayKey.compareTo(other.dayKey)
            if (dateComparison != 0) return dateComparison
            // Ordinals are 0 to 3, so this difference cannot overflow.
            return typeOrdinal - other.typeOrdinal
        }

        fun getDay(): DayKey { return dayKey }
    }

    /**
     * With the defaults, a single-day event uses its own start and title, and a range unless it is
     * all-day. reload() passes explicit values for each day of a multi-day event.
     */
    class EventItem(
        private val core: LauncherComponent,
        private val calendar: FullEvent,
        val startMillis: Long = calendar.start,
        val title: String? = calendar.title,
        rangeStart: Long? = if (!calendar.isAllDay) calendar.start else null,
        rangeEnd: Long? = if (!calendar.isAllDay) calendar.end else null,
    ) : Item(startMillis, ItemType.EVENT) {
        val color: Int = calendar.color
        /**
         * False for all-day events and for the middle days of multi-day events, because both ends
         * are null there.
         */
        private val hasRange: Boolean = rangeStart != null || rangeEnd != null
        /**
         * Computed during construction. buildDetails reads hasRange, so hasRange must stay
         * declared above this line.
         */
        val subtitle: String? = buildDetails(calendar.description, rangeStart, rangeEnd)

        override fun compareTo(other: Item): Int {
            var comparison = super.compareTo(other)
            if (comparison != 0) return comparison

            // super returned 0 only for the same day and ItemType.EVENT, which only EventItem uses
            // in this file.
            require(other is EventItem)
            // On one day, items without a time range sort before timed ones, then earlier starts
            // come first. The calendar id settles the remaining ties.
            comparison = (if (hasRange) 1 else 0).compareTo(if (other.hasRange) 1 else 0)
            if (comparison != 0) return comparison
            comparison = startMillis.compareTo(other.startMillis)
            if (comparison != 0) return comparison
            return calendar.id.compareTo(other.calendar.id)
        }

        /**
         * Example: a timed event from 9:00 to 10:00 with description "Room 4" gives the formatted
         * start, " - ", the formatted end, " • ", the relative-time text and then "\nRoom 4".
         * Without a range, a blank description yields null.
         */
        private fun buildDetails(description: String, rangeStart: Long?, rangeEnd: Long?): String? {
            val hasDescription = !description.isBlank()
            if (!hasRange) return if (hasDescription) description else null

            val result = StringBuilder()
            val dialogManager = core.controller
            if (rangeStart != null) {
                result.append(dialogManager.formatTime(rangeStart))
            }
            if (rangeEnd != null) {
                result.append(" - ")
                result.append(dialogManager.formatTime(rangeEnd))
            }
            // The relative part follows only the start. The last day of a multi-day event has only
            // rangeEnd, so its text begins with " - " and the end time and has no relative part.
            if (rangeStart != null) {
                val sinceStart = RelativeTimeFormatter(core.context, rangeStart)
                result.append(" ")
                result.append('•')
                result.append(" ")
                result.append(sinceStart.getCurrentText())
            }
            if (hasDescription) {
                result.append('\n')
                result.append(description)
            }
            return result.toString()
        }

        /**
         * Identity is the calendar id alone. Every per-day item split from one multi-day event has
         * the same id, so they match one another here.
         */
        override fun isItemTheSame(other: Item): Boolean {
            return other is EventItem && calendar.id == other.calendar.id
        }

        override fun isContentTheSame(other: Item): Boolean {
            // super.compareTo is not consulted here, so the caller must pass only EventItems;
            // anything else fails this require with an exception.
            require(other is EventItem)
            return title == other.title && subtitle == other.subtitle
        }

        fun openEvent(context: Context, anchor: View) = calendar.openEvent(context, anchor)

        override fun getLayoutRes(): Int = R.layout.item_event

        init {
            ColorSwatch(core.context, color)
        }
    }

    /**
     * An inner class because its labels need the adapter's context and core. All the labels are
     * computed once at construction, so the relative-time text is only as fresh as the last
     * reload().
     */
    inner class HeaderItem(
        val timeMillis: Long,
        private val point: DailyWeatherDataPoint? = null
    ) : Item(timeMillis, ItemType.HEADER) {
        val dateLabel: CharSequence? = core.controller.formatDate(timeMillis)
        val timeLabel: CharSequence? = RelativeTimeFormatter(context, timeMillis, true).getCurrentText()
        val summary: CharSequence? = buildSummary()
        /**
         * Null when there is no forecast point or no current condition; HeaderViewHolder then
         * hides the icon.
         */
        val conditionIcon: Drawable? = point?.currentCondition?.let {
            ContextCompat.getDrawable(context, WeatherManager.getWeatherIcon(it))
        }

        /**
         * Chooses metric or imperial temperatures from the navigator setting. It joins max and min
         * with " / ", adds the precipitation text if there is any, then " • " and the condition
         * description.
         */
        private fun buildSummary(): CharSequence? {
            if (point == null) return null
            val temperatures: DailyTemperatures =
                if (core.navigator.isMetricUnits) point.metricTemperatures else point.imperialTemperatures
            val summary = "${WeatherManager.formatTemperature(temperatures.max)} / ${WeatherManager.formatTemperature(temperatures.min)}"
            val summaryBuilder = StringBuilder(summary)
            val precipitation = WeatherManager.formatPrecipitationChance(point.precipitation, point.currentCondition)
            if (precipitation != null) {
                summaryBuilder.append(" ")
                summaryBuilder.append(precipitation)
            }
            val description = point.currentCondition?.description
            if (description != null) summaryBuilder.append(" • ").append(description)
            return summaryBuilder.toString()
        }

        /**
         * Equality and hash depend only on the day, so the HashSet in reload() keeps one header
         * per day. HashSet.add keeps the element already present, so the first header added for a
         * day wins.
         */
        override fun equals(other: Any?): Boolean {
            return this === other || (other is HeaderItem && getDay() == other.getDay())
        }

        override fun hashCode(): Int { return getDay().hashCode() }

        override fun isItemTheSame(other: Item): Boolean {
            return other is HeaderItem && getDay() == other.getDay()
        }

        override fun isContentTheSame(other: Item): Boolean {
            require(other is HeaderItem)
            return dateLabel == other.dateLabel &&
                timeLabel == other.timeLabel &&
                summary == other.summary
        }

        override fun getLayoutRes(): Int = R.layout.item_header
    }

    /**
     * A single placeholder row that hosts the nested weather RecyclerView. It always reports the
     * same item and content, so diffing does not rebind it; the strip changes through
     * adapter.setItems instead.
     */
    class HourlyItem(timeMillis: Long) : Item(timeMillis, ItemType.HOURLY_WEATHER) {
        private val layoutRes = R.layout.item_hourly_forecast

        override fun isItemTheSame(other: Item): Boolean { return true }
        override fun isContentTheSame(other: Item): Boolean { return true }
        override fun getLayoutRes(): Int { return layoutRes }
    }

    /**
     * Title and subtitle come from resource ids by default, where 0 means none. A caller may pass
     * the text directly, as the promo buttons do with their subtitle.
     */
    class ButtonItem(
        context: Context,
        dayKey: DayKey,
        iconRes: Int,
        private val titleRes: Int,
        val title: CharSequence? = if (titleRes != 0) context.getText(titleRes) else null,
        private val subtitleRes: Int = 0,
        val subtitle: CharSequence? = if (subtitleRes != 0) context.getText(subtitleRes) else null,
        private val spanCount: Int,
        private val layoutRes: Int = R.layout.item_button,
        val onClick: (View) -> Unit
    ) : Item(dayKey, ItemType.BUTTON) {
        val icon: Drawable? = ContextCompat.getDrawable(context, iconRes)

        override fun compareTo(other: Item): Int {
            val comparison = super.compareTo(other)
            if (comparison != 0) return comparison

            require(other is ButtonItem)
            // Among buttons on the same day, a smaller spanCount comes first. So the permission or
            // promo button (1) precedes the calendar button (2).
            return spanCount - other.spanCount
        }

        override fun isItemTheSame(other: Item): Boolean {
            // Identity uses the resource ids. The three promo variants differ by titleRes, so a
            // different random pick shows up as a new item.
            return other is ButtonItem && titleRes == other.titleRes && subtitleRes == other.subtitleRes
        }

        override fun isContentTheSame(other: Item): Boolean {
            // Any two matching buttons count as having the same content, whatever their text.
            return true
        }

        override fun getLayoutRes(): Int { return layoutRes }
    }

    /**
     * Every button here uses DayKey(Long.MAX_VALUE), so they sort after every real day.
     */
    private fun bottomButtons(): List<ButtonItem> {
        // This button is built only when hasCalendarPermission is true; otherwise it is null.
        val noPermissionButton = if (hasCalendarPermission) {
            ButtonItem(
                context, DayKey(Long.MAX_VALUE), R.drawable.ic_calendar_permission,
                R.string.calendar_permission_required,
                spanCount = 1,
                onClick = {
                    core.launch {
                        // The request suspends inside core.launch. GRANTED notifies preferences,
                        // DENIED_FOREVER opens the app settings screen, and every other state does
                        // nothing.
                        when (core.permissionManager.requestPermission(Manifest.permission.READ_CALENDAR)) {
                            PermissionState.GRANTED -> core.preferences.onPermissionGranted()
                            PermissionState.DENIED_FOREVER -> core.permissionManager.launchAppSettings()
                            else -> {}
                        }
                    }
                }
            )
        } else {
            null
        }
        var upgradeButton: ButtonItem? = null
        // The promo is built only when the purchase flag is off and no permission button exists,
        // so at most one of the two appears.
        if (!core.purchaseManager.getPurchaseFlags().enabled && noPermissionButton == null) {
            val dayKey = DayKey(Long.MAX_VALUE)
            val onUpgradeClick: (View) -> Unit = { view ->
                core.purchases.showUpgrade(view, PurchaseSource.FEATURE_PREVIEW)
            }
            // nextInt(3) returns 0, 1 or 2, so each reload() may show a different one of the three
            // promos.
            upgradeButton = when (Random().nextInt(3)) {
                0 -> ButtonItem(
                    context, dayKey, R.drawable.ic_promo_first, R.string.calendar_promo_first,
                    subtitle = core.purchases.upgradeHint, spanCount = 1,
                    layoutRes = R.layout.item_button_promo, onClick = onUpgradeClick
                )
                1 -> ButtonItem(
                    context, dayKey, R.drawable.ic_promo_second, R.string.calendar_promo_second,
                    subtitle = core.purchases.upgradeHint, spanCount = 1,
                    layoutRes = R.layout.item_button_promo, onClick = onUpgradeClick
                )
                else -> ButtonItem(
                    context, dayKey, R.drawable.ic_promo_third, R.string.calendar_promo_third,
                    subtitle = core.purchases.upgradeHint, spanCount = 1,
                    layoutRes = R.layout.item_button_promo, onClick = onUpgradeClick
                )
            }
        }
        // listOfNotNull drops the buttons that were not built. The large calendar button is always
        // included.
        return listOfNotNull(
            noPermissionButton,
            upgradeButton,
            ButtonItem(
                context, DayKey(Long.MAX_VALUE), R.drawable.ic_sunrise, 0,
                subtitleRes = 0, spanCount = 2, layoutRes = R.layout.item_button_large,
                onClick = { view ->
                    val intent = core.intents.openCalendarIntent()
                    intent.addTaskFlags()
                    intent.sourceBounds = view.screenBounds
                    val options = ViewAnimations.makeClipRevealOptions(view)
                        ?: ViewAnimations.makeDefaultOptions(context)
                    try {
                        // startActivity can throw. ActivityNotFoundException gets the not-found
                        // toast and any other exception goes to ErrorReporter, and the refresh is
                        // registered in every case.
                        context.startActivity(intent, options)
                    } catch (e: ActivityNotFoundException) {
                        ErrorToasts.showActivityNotFound(context)
                    } catch (e: Exception) {
                        ErrorReporter.showError(context, e, ErrorToasts)
                    }
                    registerRefreshOnStart()
                }
            )
        )
    }

    // Reloads the calendar a few seconds after the launcher is shown again.
    private fun registerRefreshOnStart() {
        // A single-use lifecycle listener. The first onStart schedules a reload and later calls
        // are ignored.
        val callback: ActivityCallback = object : ActivityCallback {
            private var started: Boolean = false

            override fun onStart(sequence: Long) {
                // started stays true, so any onStart during the 5-second delay, before the
                // listener is removed, does nothing.
                if (started) return
                started = true
                val listener = this
                core.launch {
                    // Waits 5000 ms, then unregisters this listener so it fires only once per
                    // registration.
                    delay(5000)
                    core.lifecycle.callbacks.removeListener(listener)
                    dataSource.refresh()
                    // The refresh is always requested. When a refresh is marked pending through
                    // setRefreshing, the wait and reload are skipped here.
                    if (!isRefreshing()) {
                        dataSource.awaitEnd()
                        reload()
                    }
                }
            }

            override fun onDone() { }
        }
        core.lifecycle.callbacks.addListener(callback)
    }

    /**
     * Adds the minutely points of the 30-minute window that starts at forecast.timestamp
     * (1,800,000 ms).
     */
    private fun addMinutelyItems(forecast: ForecastBundle, items: MutableList<HourlyWeatherAdapter.HourlyWeatherItem>) {
        val minutelyEnd = forecast.timestamp + 1800000
        for (point in forecast.minutely) {
            val offset = point.startTime - forecast.timestamp
            val label = if (offset < 60000) {
                context.getString(R.string.time_minute)
            } else {
                // Rounds to the nearest minute, then down to a multiple of 5. Example: an offset
                // of 820,000 ms gives (850,000 / 60,000) = 14, and 14 / 5 * 5 = 10, so "~10".
                val minutes = (30000 + offset).toInt() / 60000 / 5 * 5
                // Under 300,000 ms the rounded value can be 0. The plural string for 0 then has
                // its "0" replaced by "<5".
                val approx = if (offset < 300000) "<5" else "~$minutes"
                context.resources.getQuantityString(R.plurals.duration_minutes_short, minutes, minutes)
                    .replace(minutes.toString(), approx)
            }
            val details = StringBuilder()
            details.append(WeatherManager.formatTemperature(point.speed))
            val chanceText = WeatherManager.formatPrecipitation(point.ratio, point.enabled)
            if (chanceText != null) {
                details.append(' ')
                details.append(chanceText)
            }
            items.add(HourlyWeatherAdapter.HourlyWeatherItem(
                point.startTime, context, point.count,
                label, details.toString()))
            // Adds one extra item at the window end when a point runs past it, is enabled, and
            // starts more than 2.5 minutes before the end.
            if (point.endTime >= minutelyEnd && point.enabled &&
                (minutelyEnd - point.startTime).toFloat() / 60000 > 2.5f) {
                // Measured from lastUpdateTime and rounded to the nearest minute. Example: 28 min
                // 10 s left gives (1,690,000 + 30,000) / 60,000 = 28, so the label is ">28".
                val plusMinutes = ((minutelyEnd - lastUpdateTime + 30000) / 60000).toInt()
                val plusLabel = context.resources
                    .getQuantityString(R.plurals.duration_minutes_short, plusMinutes, plusMinutes)
                    .replace(plusMinutes.toString(), ">$plusMinutes")
                items.add(HourlyWeatherAdapter.HourlyWeatherItem(
                    minutelyEnd, context, point.count, plusLabel, details.toString()))
            }
        }
    }

    /**
     * Keeps only points strictly after fromMillis, so the hourly part does not overlap the
     * minutely part. Points with no condition icon are skipped.
     */
    private fun addHourlyItems(forecast: ForecastBundle, items: MutableList<HourlyWeatherAdapter.HourlyWeatherItem>, fromMillis: Long) {
        val hourly = forecast.hourly
        val useMetric = core.navigator.isMetricUnits
        // The skeleton asks for the hour alone, in 24-hour or 12-hour form to match the device
        // setting. getBestDateTimePattern then localizes it.
        val hourFormat = if (DateFormat.is24HourFormat(context)) "H" else "hh"
        val hourPattern = DateFormat.getBestDateTimePattern(locale, hourFormat)

        hourly.forEachIndexed { _, point ->
            if (point.timestampMillis > fromMillis) {
                val time = DateFormat.format(hourPattern, point.timestampMillis)
                val timestamp = point.timestampMillis
                val icon = point.currentCondition?.let { WeatherManager.getWeatherIcon(it) }
                if (icon != null) {
                    val details = buildString {
                        append(WeatherManager.formatTemperature(
                            if (useMetric) point.temperature else point.temperatureConverted))
                        val precipitation = WeatherManager.formatPrecipitationChance(
                            point.precipitationProbability, point.currentCondition)
                        if (precipitation != null) append(' ').append(precipitation)
                    }
                    items.add(HourlyWeatherAdapter.HourlyWeatherItem(
                        timestamp, context, icon,
                        time, details, point))
                }
            }
        }
    }

    /**
     * Adds sunrise and sunset markers. Both spans are built once and shared by all markers.
     */
    private fun addDailyItems(forecast: ForecastBundle, items: MutableList<HourlyWeatherAdapter.HourlyWeatherItem>) {
        val daily = forecast.daily
        if (daily.isEmpty()) return
        val sunriseImg = createIconSpan(R.drawable.ic_sunrise)
        val sunsetImg = createIconSpan(R.drawable.ic_sunset)
        val hourFormat = if (DateFormat.is24HourFormat(context)) "H:mm" else "hh:mm"
        val hourPattern = DateFormat.getBestDateTimePattern(locale, hourFormat)
        for (point in daily) {
            // The loop stops at the first day that starts after forecast.now, which relies on
            // daily being in ascending time order.
            if (point.timestampMillis > forecast.now) break
            // Sunrise and sunset are in seconds and are converted to milliseconds. A marker is
            // added only if its time is still after forecast.timestamp.
            val sunrise = point.sunrise * 1000L
            if (sunrise > forecast.timestamp) {
                items.add(HourlyWeatherAdapter.HourlyWeatherItem(sunrise, context, R.drawable.event_24, DateFormat.format(hourPattern, sunrise), sunriseImg))
            }
            val sunset = point.sunset * 1000L
            if (sunset > forecast.timestamp) {
                items.add(HourlyWeatherAdapter.HourlyWeatherItem(sunset, context, R.drawable.event_24, DateFormat.format(hourPattern, sunset), sunsetImg))
            }
        }
    }

    private fun buildEntries(forecast: ForecastBundle): List<HourlyWeatherAdapter.HourlyWeatherItem> {
        // Capacity is only a hint; the list grows if there are more points.
        val items = ArrayList<HourlyWeatherAdapter.HourlyWeatherItem>(forecast.hourly.size + 4)
        addMinutelyItems(forecast, items)
        // The last minutely start becomes the lower bound for hourly points. With no minutely
        // data, forecast.timestamp is used.
        val minutelyEnd = items.lastOrNull()?.startMillis ?: forecast.timestamp
        addHourlyItems(forecast, items, minutelyEnd)
        addDailyItems(forecast, items)
        // The three sources are appended separately, so this sort puts the markers and hours in
        // time order.
        items.sortBy { it.startMillis }
        // Marks the first item at or after the next local midnight.
        val selectionCalendar = Calendar.getInstance()
        selectionCalendar.add(Calendar.DAY_OF_YEAR, 1)
        selectionCalendar.clearTime()
        val tomorrowStart = selectionCalendar.timeInMillis
        val selected = items.firstOrNull { it.startMillis >= tomorrowStart }
        selected?.setSelected(true)
        // Also marks the first item not earlier than forecast.timestamp. If every item is at or
        // after it, startIndex is -1 and nothing is marked here.
        val startIndex = items.indexOfLast { it.startMillis < forecast.timestamp }
        if (startIndex != -1 && items.size > startIndex + 1) {
            items[startIndex + 1].setSelected(true)
        }
        return items
    }

    /**
     * Returns a one-space string whose space is drawn as the tinted icon. The !! throws if the
     * resource is missing.
     */
    private fun createIconSpan(resId: Int): CharSequence {
        val drawable = ContextCompat.getDrawable(context, resId)!!
        drawable.applyTint(context.resolveColorAttr(R.attr.colorPrimary))
        // 18 dp in pixels. Example: density 2.75 gives 49.5, which rounds to 50.
        val iconSize = (18 * core.screen.density).roundToInt()
        drawable.setBounds(0, 0, iconSize, iconSize)
        val span = ImageSpan(drawable, 0)
        return SpannableStringBuilder().append(" ", span, 0)
    }

    /**
     * Rebuilds everything from dataSource. It takes a fresh "now", refills the weather strip,
     * expands events, then hands the full list to itemList.
     */
    fun reload() {
        lastUpdateTime = System.currentTimeMillis()
        today = DayKey(lastUpdateTime)
        val forecast = dataSource.forecast
        // With no forecast, the strip is emptied, and the hourly row is then left out below.
        adapter.setItems(forecast?.let { buildEntries(it) } ?: emptyList())

        val events = ArrayList<EventItem>()
        for (event in dataSource.events) {
            // A single-day event is kept until its end passes lastUpdateTime.
            if (event.extraDays == 0) {
                if (event.end >= lastUpdateTime) {
                    events.add(EventItem(core, event))
                }
            } else {
                val allDay = event.isAllDay
                val day = Calendar.getInstance()
                day.clearTime()
                val todayStart = day.timeInMillis
                // day starts at the event's start time, not at midnight, so each dayStart is the
                // start plus i days.
                day.timeInMillis = event.start
                val lastDay = event.extraDays
                val dayCount = lastDay + 1
                // Example: an event starting yesterday evening with extraDays 2 gives dayCount 3.
                // i = 0 is before today's midnight and is skipped; i = 1 is "(2/3)" with no range,
                // and i = 2 is "(3/3)" with only rangeEnd.
                for (i in 0 until dayCount) {
                    val dayStart = day.timeInMillis
                    if (dayStart >= todayStart) {
                        val title = "${event.title} (${i + 1}/$dayCount)"
                        // For timed events, the start time appears only on the first day and the
                        // end time only on the last day.
                        val rangeStart = if (!allDay && i == 0) event.start else null
                        val rangeEnd = if (!allDay && i == lastDay) event.end else null
                        events.add(EventItem(core, event, dayStart, title, rangeStart, rangeEnd))
                    }
                    // Advancing only between days leaves day on the last day after the loop.
                    if (i != lastDay) {
                        day.add(Calendar.DAY_OF_YEAR, 1)
                    }
                }
            }
        }

        // Placed on today with spanCount 0. ACTION_INSERT on the Events URI asks a calendar app to
        // open a new-event screen.
        val addEventButton = ButtonItem(
            context, today, R.drawable.ic_add, R.string.add_event,
            spanCount = 0,
            onClick = { view ->
                val intent = Intent(Intent.ACTION_INSERT)
                intent.data = CalendarContract.Events.CONTENT_URI
                intent.addTaskFlags()
                intent.sourceBounds = view.screenBounds
                val options = ViewAnimations.makeClipRevealOptions(view)
                    ?: ViewAnimations.makeDefaultOptions(context)
                try {
                    context.startActivity(intent, options)
                } catch (e: ActivityNotFoundException) {
                    ErrorToasts.showActivityNotFound(context)
                } catch (e: Exception) {
                    ErrorReporter.showError(context, e, ErrorToasts)
                }
                registerRefreshOnStart()
            }
        )

        // Insertion order matters: forecast headers go first, so when a day already has one, the
        // later weather-less headers for that day are dropped.
        val headers = HashSet<HeaderItem>()
        val daily = dataSource.forecast?.daily
        if (daily != null) {
            for (point in daily) {
                headers.add(HeaderItem(point.timestampMillis, point))
            }
        }
        // Today always gets a header, even with no events and no forecast.
        headers.add(HeaderItem(lastUpdateTime))
        for (event in events) {
            headers.add(HeaderItem(event.startMillis))
        }

        val entries = ArrayList<Item>()
        // The hourly row is added only when the strip has items. It shares today's key and has
        // ordinal 0, so it comes before today's header.
        if (adapter.itemCount > 0) {
            entries.add(HourlyItem(lastUpdateTime))
        }
        if (!hasCalendarPermission) {
            entries.add(addEventButton)
        }
        entries.addAll(headers)
        entries.addAll(events)
        entries.addAll(bottomButtons())
        // Replaces the whole list with the new entries.
        itemList.setAll(entries)
    }

    /**
     * Identifies a local calendar day in the default time zone, as read when the key is
     * constructed. Keys compare by year first, so any day of one year sorts before every day of
     * the next, whatever its dayOfYear.
     */
    class DayKey(timeMillis: Long) : Comparable<DayKey> {
        private val dayOfYear: Int
        private val year: Int

        init {
            val day = Calendar.getInstance()
            day.timeInMillis = timeMillis
            dayOfYear = day.get(Calendar.DAY_OF_YEAR)
            year = day.get(Calendar.YEAR)
        }

        override fun compareTo(other: DayKey): Int {
            val comparison = year - other.year
            if (comparison != 0) return comparison
            return dayOfYear - other.dayOfYear
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is DayKey) return false
            if (dayOfYear != other.dayOfYear) return false
            return year == other.year
        }

        /**
         * Built from the same two fields as equals, as HashSet lookups need.
         */
        override fun hashCode(): Int {
            var result = dayOfYear
            result = 31 * result + year
            return result
        }
    }

    /**
     * Constant order is list order within a day; see Item.compareTo.
     */
    enum class ItemType {
        HOURLY_WEATHER,
        HEADER,
        EVENT,
        BUTTON,
    }

    inner class EventViewHolder(view: View) : ViewHolder<EventItem>(view) {
        private val titleView: TextView = view.findViewById(R.id.title)
        private val subtitleView: TextView = view.findViewById(R.id.subtitle)
        private val colorView: ImageView = view.findViewById(R.id.icon)

        override fun bind(item: EventItem) {
            titleView.text = item.title
            val subtitle = item.subtitle
            if (!subtitle.isNullOrEmpty()) {
                subtitleView.visibility = View.VISIBLE
                subtitleView.text = subtitle
            } else {
                subtitleView.visibility = View.GONE
            }
            // The listener is set again on each bind so it uses the item currently bound. Opening
            // an event also schedules a refresh for when the launcher returns.
            itemView.setOnClickListener { clickedView ->
                item.openEvent(itemView.context, clickedView)
                registerRefreshOnStart()
            }
            val color = item.color
            ImageViewCompat.setImageTintList(
                colorView,
                ColorStateList.valueOf(if (color == 0) accentColor else color)
            )
        }
    }

    inner class HeaderViewHolder(view: View) : ViewHolder<HeaderItem>(view) {
        private val dateView: TextView = itemView.findViewById(R.id.date)
        private val timeView: TextView = itemView.findViewById(R.id.relative_time)
        private val summaryView: TextView = itemView.findViewById(R.id.forecast)
        private val iconView: ImageView = itemView.findViewById(R.id.icon)

        init {
            // Registered once per holder. setOnItemClick supplies the clicked view and a
            // HeaderItem, and the day view opens at that header's time.
            setOnItemClick(this, itemView) { clickedView: View, item: HeaderItem ->
                val intent = core.intents.viewDayIntent(item.timeMillis)
                intent.addTaskFlags()
                intent.sourceBounds = clickedView.screenBounds
                val options = ViewAnimations.makeClipRevealOptions(clickedView)
                    ?: ViewAnimations.makeDefaultOptions(context)
                try {
                    context.startActivity(intent, options)
                } catch (e: ActivityNotFoundException) {
                    ErrorToasts.showActivityNotFound(context)
                } catch (e: Exception) {
                    ErrorReporter.showError(context, e, ErrorToasts)
                }
                registerRefreshOnStart()
            }
        }

        override fun bind(item: HeaderItem) {
            dateView.text = item.dateLabel
            timeView.text = item.timeLabel
            val summary = item.summary
            if (!summary.isNullOrEmpty()) {
                summaryView.visibility = View.VISIBLE
                summaryView.text = summary
            } else {
                summaryView.visibility = View.GONE
            }
            // setImageDrawable(null) also clears an icon left in a recycled view.
            iconView.visibility = if (item.conditionIcon == null) View.GONE else View.VISIBLE
            iconView.setImageDrawable(item.conditionIcon)
        }
    }

    inner class ButtonViewHolder(view: View) : ViewHolder<ButtonItem>(view) {
        private val titleView: TextView = itemView.findViewById(R.id.title)
        /**
         * Nullable because findViewById returns null when the bound button layout has no subtitle
         * view.
         */
        private val subtitleView: TextView? = view.findViewById(R.id.subtitle)
        private val iconView: ImageView = itemView.findViewById(R.id.icon)

        init {
            setOnItemClick(this, itemView) { clickedView: View, item: ButtonItem ->
                item.onClick(clickedView)
            }
        }

        override fun bind(item: ButtonItem) {
            val title = item.title
            if (!title.isNullOrEmpty()) {
                titleView.visibility = View.VISIBLE
                titleView.text = title
            } else {
                titleView.visibility = View.GONE
            }
            // A local copy, so the null check smart-casts.
            val subtitleView = subtitleView
            if (subtitleView != null) {
                val subtitle = item.subtitle
                if (!subtitle.isNullOrEmpty()) {
                    subtitleView.visibility = View.VISIBLE
                    subtitleView.text = subtitle
                } else {
                    subtitleView.visibility = View.GONE
                }
            }
            iconView.setImageDrawable(item.icon)
        }
    }

    inner class HourlyViewHolder(view: View) : ViewHolder<HourlyItem>(view) {
        private val recyclerView: RecyclerView = itemView.findViewById(R.id.recycler)
        private val shadowView: View = itemView.findViewById(R.id.scroll_shadow)
        private var atStart: Boolean = true

        init {
            // Every holder attaches the same nested adapter. Removing the item animator stops
            // change animations when reload() swaps the strip's items.
            recyclerView.adapter = adapter
            recyclerView.itemAnimator = null
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
                    // False from canScrollHorizontally(-1) means the strip is at its left edge.
                    // atStart keeps the last state, so fades run only on a change.
                    val scrolledToStart = !view.canScrollHorizontally(-1)
                    if (atStart != scrolledToStart) {
                        atStart = scrolledToStart
                        if (scrolledToStart) {
                            ViewAnimations.fadeOut(shadowView)
                        } else {
                            ViewAnimations.fadeIn(shadowView)
                        }
                    }
                }

                override fun onScrollStateChanged(view: RecyclerView, newState: Int) {}
            })
        }

        /**
         * Nothing to bind, because the content comes from the shared nested adapter.
         */
        override fun bind(item: HourlyItem) {}
    }

    /**
     * viewType is the item's layout resource id. The three button layouts share one holder, and an
     * unknown id throws SwitchCaseException.
     */
    override fun createViewHolder(itemView: View, viewType: Int): BaseItemAdapter<Item>.ViewHolder<out Item> {
        return when (viewType) {
            R.layout.item_button, R.layout.item_button_large, R.layout.item_button_promo -> ButtonViewHolder(itemView)
            R.layout.item_event -> EventViewHolder(itemView)
            R.layout.item_header -> HeaderViewHolder(itemView)
            R.layout.item_hourly_forecast -> HourlyViewHolder(itemView)
            else -> throw SwitchCaseException(viewType)
        }
    }

    /**
     * Marks whether a refresh started outside this adapter is in progress. registerRefreshOnStart
     * reads it through isRefreshing().
     */
    fun setRefreshing(refreshing: Boolean) { refreshPending = refreshing }
    fun isRefreshing() = refreshPending
    override fun getContext(): Context { return appContext }

    companion object
}
