package dralalio.launcher.ui

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.launcher.ItemAdapter

/** The home list in one column; a drag past its ends goes to the [OverscrollHelper]. */
class HomeListLayoutManager(context: Context, private val overscroll: OverscrollHelper) : LinearLayoutManager(context) {
    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        val scrolled = super.scrollVerticallyBy(dy, recycler, state)
        overscroll.onOverscroll(dy - scrolled)
        return scrolled
    }
}

/** The home list on a tablet: two columns, where pinned rows take both. */
class HomeTabletGridLayoutManager(context: Context, private val overscroll: OverscrollHelper, adapter: ItemAdapter) :
    GridLayoutManager(context, 2) {
    init {
        spanSizeLookup = object : SpanSizeLookup() {
            override fun getSpanSize(position: Int) = adapter.getSpanSize(position)
        }
    }

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        val scrolled = super.scrollVerticallyBy(dy, recycler, state)
        overscroll.onOverscroll(dy - scrolled)
        return scrolled
    }
}

/** The icon grid (custom icons of a pack): as many columns as icons of 64 dp fit across the list. */
class HomeIconPackGridLayoutManager(context: Context, private val overscroll: OverscrollHelper, recyclerView: RecyclerView) :
    GridLayoutManager(context, maxOf(1, (recyclerView.width / (64 * context.resources.displayMetrics.density)).toInt())) {
    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        val scrolled = super.scrollVerticallyBy(dy, recycler, state)
        overscroll.onOverscroll(dy - scrolled)
        return scrolled
    }
}
