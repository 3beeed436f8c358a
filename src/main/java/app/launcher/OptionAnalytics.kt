package app.launcher

/** The analytics event name of a chosen option. */
object OptionAnalytics {
    fun nameFor(option: OptionType): String? = "option_" + option.name.lowercase()
}
