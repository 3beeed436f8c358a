package app.launcher

import android.text.format.DateUtils
import dralalio.launcher.core.LauncherComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** What the calendar sheet lists: the calendar's events of the coming two days and the weather card's forecast. */
class EventSource(private val launcher: LauncherComponent, private val card: WeatherProvider?) {
    var events: List<FullEvent> = emptyList()
        private set
    val forecast: ForecastBundle? get() = card?.cachedResponse?.buildSummary(System.currentTimeMillis())
    private var loading: Job? = null

    /** Loads the events again, in the background ([awaitEnd] waits for them). */
    fun refresh() {
        loading = launcher.launch {
            val now = System.currentTimeMillis()
            events = withContext(Dispatchers.IO) {
                launcher.controller2.loadSimpleCalendarEvents(now, now + 2 * DateUtils.DAY_IN_MILLIS)
            }
        }
    }

    suspend fun awaitEnd() {
        loading?.join()
    }
}
