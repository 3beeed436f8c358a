package dralalio.launcher.widget

/** The adapter's name for row type 17: one app's widgets in the picker, with a preview. */
typealias UsageLimitViewHolder = WidgetItemView
