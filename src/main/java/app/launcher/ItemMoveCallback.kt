/*
 * ItemTouchHelper asks getMovementFlags which ways a row may go. It then reports drag steps to
 * onMove and onMoved, drop targets to canDropOver, swipes to onSwiped and a gesture's end to
 * clearView. Each call passes on to the listener, by adapter position or by holder.
 */
package app.launcher

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/** Turns the home list's drags and swipes into the calls of its [ItemMoveListener]. */
class ItemMoveCallback(private val listener: ItemMoveListener) : ItemTouchHelper.Callback() {

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // Every row drags up and down; only a BaseViewHolder whose canSwipe is true swipes, in
        // both directions.
        val swipe = if ((viewHolder as? ItemAdapter.BaseViewHolder)?.canSwipe() == true) ItemTouchHelper.START or ItemTouchHelper.END else 0
        return makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, swipe)
    }

    /**
     * A long press starts no drag; dragging needs an explicit startDrag on the helper.
     */
    override fun isLongPressDragEnabled() = false

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean =
        listener.moveItem(viewHolder.adapterPosition, target.adapterPosition)

    override fun canDropOver(recyclerView: RecyclerView, current: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean =
        listener.getItemAt(target)?.let(listener::canDrop) ?: false

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        (viewHolder as? ItemAdapter.BaseViewHolder)?.let(listener::onItemDismissed)
    }

    /**
     * The listener gets the signed distance moved; a move from 5 to 3 gives -2.
     */
    override fun onMoved(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, fromPos: Int,
                         target: RecyclerView.ViewHolder, toPos: Int, x: Int, y: Int) {
        super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y)
        (viewHolder as? ItemAdapter.BaseViewHolder)?.let { listener.onItemReordered(it, toPos - fromPos) }
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        (viewHolder as? ItemAdapter.BaseViewHolder)?.let(listener::onItemCleared)
    }
}
