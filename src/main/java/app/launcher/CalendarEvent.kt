package app.launcher

/** An instance of a calendar event: its title and times; [visibility] is non-zero for an all-day one. */
data class CalendarEvent(
    val id: Long,
    val title: String,
    val startTime: Long,
    val endTime: Long,
    val allDay: Boolean,
    val color: Int
) {
    val visibility: Int get() = if (allDay) 1 else 0
}
