package app.launcher

/** The weather shown now: its temperature [text] and condition [icon], valid until [time]. */
class CurrentConditions(val time: Long, val text: String, val icon: Int)
