/*
 * Stand-in for ModernAndroidPreferences (de.Maxr1998.modernpreferences), which no registry serves:
 * the release build moved the library into this package, so its callers name it here, partly under
 * its obfuscated member names (they stand beside the readable ones). Only the members called:
 * preferences with a title, summary and icon and a click listener; screens that hold them and open
 * as a sub-screen; an adapter that shows a screen's rows in a RecyclerView. The switches live in
 * de.Maxr1998.modernpreferences.preferences and keep their value in the launcher's SharedPreferences.
 */
package app.launcher

import android.content.Context
import android.content.SharedPreferences
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.Maxr1998.modernpreferences.preferences.xsOLTBRsQzwPf8qkUg

open class PreferenceItem(val key: String) {
    private var titleRes = 0
    private var titleText: CharSequence? = null
    private var summaryRes = 0
    private var summaryText: CharSequence? = null
    internal var iconRes = 0
    private var clickListener: ClickListener? = null

    /** Settings that every row shares. */
    object Config {
        internal var spanCount = 1
        internal var lineCount = 2
        fun setSpanSize(size: Int) { spanCount = size }
        fun setMaxLines(lines: Int) { lineCount = lines }
    }

    /** Called on a tap on the row; the one of the two forms that a listener writes is called. */
    interface ClickListener {
        fun onClick(preference: PreferenceItem, holder: ItemClickView): Boolean =
            mrmNB15F79oeiqV8FtoMMOXdvKIas(preference, holder as PreferenceItemAdapter.ItemClickView)

        fun mrmNB15F79oeiqV8FtoMMOXdvKIas(preference: PreferenceItem, view: PreferenceItemAdapter.ItemClickView): Boolean =
            onClick(preference, view)
    }

    fun setTitle(res: Int) { titleRes = res }
    fun setTitle(text: CharSequence?) { titleText = text }
    fun setTitleRes(res: Int) = setTitle(res)
    fun title(res: Int) = setTitle(res)
    fun hMGfbX39MqfL(res: Int) = setTitle(res)

    fun setSummary(res: Int) { summaryRes = res }
    fun setSummary(text: CharSequence?) { summaryText = text }
    fun setSummaryRes(res: Int) = setSummary(res)
    fun setSubtitle(text: CharSequence?) = setSummary(text)
    fun summary(res: Int) = setSummary(res)
    fun XePOX8ZnSA3jK3(res: Int) = setSummary(res)
    fun iiJv3drYoZB4N(text: CharSequence?) = setSummary(text)

    fun setIcon(res: Int) { iconRes = res }
    fun setIconRes(res: Int) = setIcon(res)
    fun Y8TF3l8EECAFrepn7ILkUTq(res: Int) = setIcon(res)

    fun setClickListener(listener: ClickListener?) { clickListener = listener }
    fun setClickListener(listener: (PreferenceItem, ItemClickView) -> Boolean) =
        setClickListener(object : ClickListener {
            override fun onClick(preference: PreferenceItem, holder: ItemClickView) = listener(preference, holder)
        })
    fun setOnClickListener(listener: (PreferenceItem, ItemClickView) -> Boolean) = setClickListener(listener)
    fun NVIdIfeAore(listener: ClickListener?) = setClickListener(listener)

    fun displayTitle(context: Context): CharSequence? = titleText ?: if (titleRes != 0) context.getText(titleRes) else null
    fun displaySummary(context: Context): CharSequence? = summaryText ?: if (summaryRes != 0) context.getText(summaryRes) else null

    internal var adapter: PreferenceItemAdapter? = null

    /** Shows the row again with its current values. */
    fun requestRebind() {
        val adapter = adapter ?: return
        val position = adapter.screen.items.indexOf(this)
        if (position >= 0) adapter.notifyItemChanged(position)
    }

    /** A tap on the row: the row's own action, then its listener. */
    internal open fun performClick(holder: PreferenceItemAdapter.ItemClickView) {
        clickListener?.onClick(this, holder)
    }

    internal open fun bind(holder: PreferenceItemAdapter.ItemClickView) {
        val context = holder.view.context
        holder.title.text = displayTitle(context)
        val summary = displaySummary(context)
        holder.summary.text = summary
        holder.summary.maxLines = Config.lineCount
        holder.summary.visibility = if (summary.isNullOrEmpty()) View.GONE else View.VISIBLE
        if (iconRes != 0) holder.icon.setImageResource(iconRes) else holder.icon.setImageDrawable(null)
        holder.switch.visibility = View.GONE
    }
}

typealias Preference = PreferenceItem

/** A listener written with the row and the tap's view. */
fun interface RowClickListener : PreferenceItem.ClickListener {
    fun onItemClick(item: Preference, event: ClickEvent): Boolean

    override fun onClick(preference: PreferenceItem, holder: ItemClickView): Boolean = onItemClick(preference, holder)
}

/** A list of preferences; as a row of its parent it opens as a sub-screen. */
open class PreferenceScreen(key: String) : PreferenceItem(key) {
    val items = ArrayList<PreferenceItem>()
    internal var opener: ((PreferenceScreen) -> Unit)? = null

    /** The screen is shown: its rows show their stored values. */
    fun start() {
        adapter?.notifyDataSetChanged()
    }

    override fun performClick(holder: PreferenceItemAdapter.ItemClickView) {
        parentScreen?.opener?.invoke(this)
        super.performClick(holder)
    }

    internal var parentScreen: PreferenceScreen? = null

    /** Builds a screen; the attributes set on it are the screen's row in its parent. */
    open class PreferenceScreenBuilder(val context: Context, key: String) : PreferenceItem(key) {
        constructor(context: Context) : this(context, "")
        constructor(parent: PreferenceScreenBuilder, key: String) : this(parent.context, key)

        private val items = ArrayList<PreferenceItem>()
        var icon: Int
            @JvmName("iconRes") get() = iconRes
            @JvmName("updateIcon") set(value) { iconRes = value }
        var isCommitEnabled = true
        var attached = false
        // Kept as the callers set them; this stand-in's list shows every screen the same way.
        private var collapsible = true
        private var flat = false
        private var searchable = true

        fun setCollapsible(value: Boolean) { collapsible = value }
        fun jmewW6Nhk3gLQIileCWa(value: Boolean) = setCollapsible(value)
        fun setFlat(value: Boolean) { flat = value }
        fun setSearchable(value: Boolean) { searchable = value }

        fun add(item: PreferenceItem) { items += item }
        fun addItem(item: PreferenceItem) = add(item)
        fun addPreference(item: PreferenceItem) = add(item)
        fun addPreferenceItem(item: PreferenceItem) = add(item)
        fun onPreferenceAdded(item: PreferenceItem) = add(item)
        fun lMZsoL1Od45zQy0moGtxwW(item: PreferenceItem) = add(item)

        open fun build(): PreferenceScreen = fill(PreferenceScreen(key))
        fun L8sotGtpdyQ() = build()

        protected fun <T : PreferenceScreen> fill(screen: T): T = screen.also {
            it.setTitle(displayTitle(context))
            it.setSummary(displaySummary(context))
            it.setIcon(iconRes)
            it.items += items
            items.filterIsInstance<PreferenceScreen>().forEach { child -> child.parentScreen = it }
        }

        /** Builds a sub-screen with [block] and adds it here. */
        fun openSubScreen(key: String, block: PreferenceScreenBuilder.() -> Unit): PreferenceScreen =
            PreferenceScreenBuilder(this, key).apply(block).build().also { add(it) }
    }
}

typealias PreferenceGroupBuilder = PreferenceScreen.PreferenceScreenBuilder
typealias PreferenceScreenBuilder = PreferenceScreen.PreferenceScreenBuilder
typealias ChildInfo = PreferenceScreen

/** A screen built from a context or a parent builder (the form that the activity and some screens name). */
class ChildItem(key: String) : PreferenceScreen(key) {
    class PreferenceScreenBuilder : PreferenceScreen.PreferenceScreenBuilder {
        constructor(context: Context) : super(context)
        constructor(parent: PreferenceScreen.PreferenceScreenBuilder, key: String) : super(parent, key)

        override fun build(): ChildItem = fill(ChildItem(key))
    }
}

/** The adapter's view holder under the names that the listeners are written with. */
abstract class PreferenceAdapter : RecyclerView.Adapter<PreferenceItemAdapter.ItemClickView>() {
    open class ItemClickEvent(val view: View) : RecyclerView.ViewHolder(view)
}

class ItemClickEvent private constructor() {
    open class ItemClickView(view: View) : PreferenceAdapter.ItemClickEvent(view)
}

typealias ItemClickView = ItemClickEvent.ItemClickView
typealias ClickEvent = ItemClickEvent.ItemClickView

/** Shows [screen]'s rows; a tap on a sub-screen's row hands it to [opener]. */
class PreferenceItemAdapter(
    val screen: PreferenceScreen,
    internal val preferences: SharedPreferences,
    opener: (PreferenceScreen) -> Unit,
) : PreferenceAdapter() {
    init {
        screen.adapter = this
        screen.opener = opener
        screen.items.forEach {
            it.adapter = this
            (it as? xsOLTBRsQzwPf8qkUg)?.attach(preferences)
        }
    }

    class ItemClickView(view: View) : app.launcher.ItemClickEvent.ItemClickView(view) {
        val icon: ImageView = view.findViewWithTag("icon")
        val title: TextView = view.findViewWithTag("title")
        val summary: TextView = view.findViewWithTag("summary")
        val switch: Switch = view.findViewWithTag("switch")
    }

    override fun getItemCount() = screen.items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemClickView {
        val context = parent.context
        val texts = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { tag = "title" })
            addView(TextView(context).apply { tag = "summary" })
        }
        val row = LinearLayout(context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            addView(ImageView(context).apply { tag = "icon" })
            addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(Switch(context).apply { tag = "switch"; isClickable = false })
        }
        return ItemClickView(row)
    }

    override fun onBindViewHolder(holder: ItemClickView, position: Int) {
        val item = screen.items[position]
        item.bind(holder)
        holder.view.setOnClickListener { item.performClick(holder) }
    }
}
