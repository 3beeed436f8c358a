/*
 * Builds a bottom sheet with an optional title above a vertical RecyclerView. It opens collapsed
 * and pads the list, not the sheet, with the bottom system inset. If the layout has a divider, the
 * divider is selected while the list is scrolled away from its top. An optional footer is shown or
 * hidden according to showFooter.
 */
package dralalio.launcher.dialog

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R

/**
 * Standard bottom sheet containing a title and a list below it.
 */
open class ListBottomSheet<Model : DialogModel>(
    host: DialogHost,
    item: Model,
    title: CharSequence,
    showFooter: Boolean
) : BottomSheetDialogBase<Model>(host, item, R.layout.bottom_sheet_list) {
    /**
     * Resolves titleId through the activity's getString and delegates to the primary constructor.
     */
    constructor(
        host: DialogHost,
        item: Model,
        titleId: Int = 0,
        showFooter: Boolean = false
    ) : this(host, item, host.uiConnection.getString(titleId), showFooter)

    private val titleView: TextView
    protected val recyclerView: RecyclerView
    private val dividerView: View?
    private val footerView: View?

    init {
        val textView = sheetContainer.findViewById<TextView>(2131361900)

        recyclerView = sheetContainer.findViewById(R.id.list_view)
        recyclerView.layoutManager = LinearLayoutManager(controller)

        titleView = sheetContainer.findViewById(R.id.title)

        // An empty title hides the title view with GONE, so the view takes no space in the layout.
        if (title.isNotEmpty()) {
            titleView.visibility = View.VISIBLE
            titleView.text = title
        } else {
            titleView.visibility = View.GONE
        }

        dividerView = sheetContainer.findViewById(R.id.divider_line)
        if (dividerView != null) {
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    updateDividerState()
                }

                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {}
            })
        }

        footerView = sheetContainer.findViewById(R.id.footer)
        if (footerView != null) {
            // The footer is looked up as nullable, so a layout without a footer simply skips this
            // step.
            footerView.visibility = if (showFooter) View.VISIBLE else View.GONE
        }
    }

    private fun updateDividerState() {
        // canScrollVertically(-1) is true once the list has scrolled down from its first row. It
        // is re-evaluated only from onScrolled, so the divider changes only in response to scroll
        // events.
        dividerView?.isSelected = recyclerView.canScrollVertically(-1)
    }

    /**
     * Opens the sheet collapsed instead of expanded.
     */
    override val shouldApplyTopInset: Boolean
        get() = false

    // Do not apply padding to recycler view, rec view clips sub views by default
    override val scrollTarget: View
        get() = recyclerView
}
