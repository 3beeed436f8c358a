/*
 * Shows the rows of a promotion screen in a list adapter: section headers with an icon for their
 * kind, underlined clickable buttons, plain text and a live countdown. Callers build Item
 * subclasses and pass them to submitItems, which hands them to the differ. Each item's getViewType
 * picks a layout, and onCreateViewHolder maps that layout to the holder that binds it. The
 * countdown runs in a coroutine on the listener activity's lifecycleScope, so it ends with that
 * scope, when it reaches zero, or when its holder starts a new timer.
 */
package dralalio.launcher.purchase

import android.content.Context
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import dralalio.launcher.R
import dralalio.launcher.core.FullCoreComponent
import dralalio.launcher.ui.BaseActivity
import dralalio.launcher.util.SwitchCaseException
import app.launcher.BaseListAdapter
import androidx.core.content.ContextCompat
import app.launcher.ItemAdapter
import java.text.DecimalFormat
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ProLockedAdapter(
    private val core: FullCoreComponent,
    private val listener: BaseActivity,
) : BaseListAdapter<ProLockedAdapter.Item>(Item::class.java) {

    val context: Context = core.context

    fun submitItems(list: List<Item>) = getDiffer().submitList(list)

    /**
     * There is no branch for item_pro_default, the layout the base Item returns, so that value
     * reaches the throw. Every concrete item must override getViewType with one of the four
     * layouts below.
     */
    override fun onCreateViewHolder(view: View, viewType: Int) = when (viewType) {
        R.layout.item_pro_section -> SectionViewHolder(view)
        R.layout.item_pro_button -> ButtonViewHolder(view)
        R.layout.item_pro_text -> TextViewHolder(view)
        R.layout.item_pro_promotion -> PromotionViewHolder(view)
        else -> throw SwitchCaseException(viewType)
    }

    /**
     * The sortKey orders items through compareTo. Every pair of items reports equal content, so
     * only each subclass's isSameItem decides whether two items match.
     */
    abstract class Item(private val sortKey: Int) : ItemAdapter.Diffable<Item> {

        override fun compareTo(other: Item) = sortKey.compareTo(other.sortKey)

        override fun getViewType() = R.layout.item_pro_default

        override fun isSameContent(other: Item) = true

    }

    class CountdownItem(
        sortKey: Int,
        val text: CharSequence,
        val icon: Drawable?,
        val endTime: Long,
    ) : Item(sortKey) {

        override fun getViewType() = R.layout.item_pro_promotion

        /**
         * Any two CountdownItems count as the same item, even when their text or endTime differ.
         */
        override fun isSameItem(other: Item) = other is CountdownItem

    }

    class SectionItem(
        sortKey: Int,
        val title: CharSequence,
        val kind: PromotionKind,
    ) : Item(sortKey) {

        override fun getViewType() = R.layout.item_pro_section

        override fun isSameItem(other: Item) = other is SectionItem && other.title == title && other.kind == kind

    }

    class ButtonItem(
        sortKey: Int,
        val text: CharSequence,
        val onClick: (View) -> Unit,
    ) : Item(sortKey) {

        override fun getViewType() = R.layout.item_pro_button

        /**
         * Only the text is compared. The onClick lambda plays no part in matching.
         */
        override fun isSameItem(other: Item) = other is ButtonItem && other.text == text

    }

    class TextItem(
        sortKey: Int,
        val text: CharSequence,
    ) : Item(sortKey) {

        override fun getViewType() = R.layout.item_pro_text

        override fun isSameItem(other: Item) = other is TextItem && other.text == text

    }

    inner class PromotionViewHolder(view: View) : ViewHolder<CountdownItem>(view) {

        private var timerJob: Job? = null

        private val titleView = view.findViewById<TextView>(R.id.item_pro_promotion_text)

        private val timeView = view.findViewById<TextView>(R.id.item_pro_promotion_time)

        private val iconView = view.findViewById<ImageView>(R.id.item_pro_promotion_icon)

        private fun startTimer(endTime: Long) {
            // A bound holder can be bound again, so the previous job is cancelled first. Without
            // this, two timers would write to the same timeView.
            timerJob?.cancel()
            timerJob = listener.lifecycleScope.launch {
                // Counts down once per second and resyncs with the clock every 100 ticks
                while (true) {
                    // The seconds left are rounded down and clamped at zero. An endTime 90,500 ms
                    // ahead gives 90, and an endTime in the past gives 0, which shows all zeros
                    // once and then stops.
                    var seconds = ((endTime - System.currentTimeMillis()) / 1000).coerceAtLeast(0L)

                    // The first pass shows the value just computed. Each later pass subtracts one
                    // second after a one-second delay. After 100 passes the outer loop recomputes
                    // the value from the clock, so drift from delay does not build up.
                    repeat(100) {
                        if (it != 0) {
                            seconds -= 1
                        }
                        val format = DecimalFormat("00")
                        val s = seconds % 60
                        val m = seconds / 60 % 60
                        val mathHours = seconds / 60 / 60 % 24
                        val sumHours = seconds / 60 / 60
                        // The day field appears only above three whole days. For example, 300000 s
                        // gives sumHours 83, and 83/24 is 3, so it shows 83:20:00. 350000 s gives
                        // 4 days, 1 hour, 13 minutes and 20 seconds, shown as 04:01:13:20.
                        val value = if (sumHours / 24 > 3) {
                            "${format.format(sumHours / 24)}:${format.format(mathHours)}:${format.format(m)}:${format.format(s)}"
                        } else {
                            "${format.format(sumHours)}:${format.format(m)}:${format.format(s)}"
                        }
                        timeView.text = context.getString(R.string.item_pro_promotion_time, value)

                        // Returning here ends the coroutine, so the countdown stops once zero is
                        // on screen.
                        if (seconds == 0L) {
                            return@launch
                        }

                        delay(1000)
                    }
                }
            }
        }

        override fun bind(item: CountdownItem) {
            titleView.text = item.text
            iconView.setImageDrawable(item.icon)
            startTimer(item.endTime)
        }

    }

    inner class TextViewHolder(view: View) : ViewHolder<TextItem>(view) {

        private val titleView = view.findViewById<TextView>(R.id.item_pro_text)

        override fun bind(item: TextItem) {
            titleView.text = item.text
        }

    }

    inner class ButtonViewHolder(view: View) : ViewHolder<ButtonItem>(view) {

        private val titleView = view.findViewById<TextView>(R.id.item_pro_text)

        init {
            val iconView = view.findViewById<ImageView>(R.id.item_pro_icon)
            // The listener is registered once, when the holder is created. Its callback runs the
            // onClick of the item it receives, so a rebound holder needs no new listener.
            this@ProLockedAdapter.setOnItemClickListener(this, itemView) { item, clickedView ->
                item.onClick(clickedView)
            }
            // The underline is set once here. Bind changes only the text, so the flag stays on
            // every row that reuses this holder.
            titleView.paintFlags = titleView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        }

        override fun bind(item: ButtonItem) {
            titleView.text = item.text
        }

    }

    inner class SectionViewHolder(view: View) : ViewHolder<SectionItem>(view) {

        private val titleView = view.findViewById<TextView>(R.id.item_pro_text)

        private val iconView = view.findViewById<ImageView>(R.id.item_pro_icon)

        override fun bind(item: SectionItem) {
            titleView.text = item.title
            // Each kind maps to one icon. All three kinds have a branch, so the throw is reached
            // only if PromotionKind gains a value with no icon here.
            val id = when (item.kind) {
                PromotionKind.WIP -> R.drawable.ic_hourglass_top
                PromotionKind.INFO -> R.drawable.ic_info
                PromotionKind.BENEFIT -> R.drawable.ic_benefits
                else -> throw SwitchCaseException(item.kind)
            }
            val drawable = ContextCompat.getDrawable(context, id)
            iconView.setImageDrawable(drawable)
        }

    }

    enum class PromotionKind {
        BENEFIT,
        INFO,
        WIP,
    }

}
